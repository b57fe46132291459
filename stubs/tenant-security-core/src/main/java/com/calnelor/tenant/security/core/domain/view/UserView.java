// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain.view;

public interface UserView {
    interface UserInfo extends UserView {
    }
}
