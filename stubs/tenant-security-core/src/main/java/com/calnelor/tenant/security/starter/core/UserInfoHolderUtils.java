// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.starter.core;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;

public final class UserInfoHolderUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private UserInfoHolderUtils() {
    }

    /**
     * Reads the user from its JSON and holds it for the request; the compressed form is what the
     * request carried. Returns true to let the request go on.
     */
    public static boolean setUserInfoHolder(ApplicationContext applicationContext, String compressedUserInfo,
                                            String userInfoJson, HandlerMethod handlerMethod) throws Exception {
        AuthorizedUser<?, ?> user = MAPPER.readValue(userInfoJson, AuthorizedUser.class);
        UserInfoHolder.put(user);
        return true;
    }
}
