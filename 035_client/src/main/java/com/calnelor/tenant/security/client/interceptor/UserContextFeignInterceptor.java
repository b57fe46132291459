/*
 * Feign request interceptor that passes the calling thread's authorized user on to downstream
 * services. It reads the user from UserInfoHolder, serializes it to JSON with the TokenView view,
 * encodes that with CompressionUtils and sets the result as the header named by
 * UserType.USER.userinfoKey().
 */
package com.calnelor.tenant.security.client.interceptor;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.utils.CompressionUtils;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.domain.view.TokenView;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.tordenor.web.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContextFeignInterceptor implements RequestInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(UserContextFeignInterceptor.class);
    public UserContextFeignInterceptor() {
        logger.info("UserContextFeignInterceptor initialized");
    }
    @Override
    public void apply(RequestTemplate template) {
        IAuthorizedUser userInfo = UserInfoHolder.get();
        // With no user in the holder the request goes out without this header.
        if (userInfo != null) {
            try {
                String value = CompressionUtils.encode(JsonUtils.toJson(userInfo, TokenView.class));
                template.header(UserType.USER.userinfoKey(), value);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
