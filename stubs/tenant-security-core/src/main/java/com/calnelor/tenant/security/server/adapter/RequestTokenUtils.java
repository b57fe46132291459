// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.server.adapter;

import com.calnelor.tenant.security.token.domain.UserType;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

public final class RequestTokenUtils {
    private RequestTokenUtils() {
    }

    /** The user token of a request: its cookie, else its header. */
    public static String getToken(HttpServletRequest request) {
        Cookie cookie = WebUtils.getCookie(request, UserType.USER.tokenKey());
        return cookie != null ? cookie.getValue() : request.getHeader(UserType.USER.tokenKey());
    }
}
