// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

/** The user of the current request, held per thread. */
public final class UserInfoHolder {
    private static final ThreadLocal<IAuthorizedUser> HOLDER = new ThreadLocal<>();

    private UserInfoHolder() {
    }

    public static IAuthorizedUser get() {
        return HOLDER.get();
    }

    public static void put(IAuthorizedUser user) {
        HOLDER.set(user);
    }

    public static void clearContext() {
        HOLDER.remove();
    }
}
