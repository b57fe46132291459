/*
 * Spring MVC interceptor that, before a handler runs, gets a compressed user-info string from a
 * decoded request token or from a request header. If no string is found, it falls back to a
 * configured default JSON. It decompresses the string and passes both forms to
 * UserInfoHolderUtils, which fills the user context for the target handler method. The constructor
 * reads all configuration once from the application environment. afterCompletion clears
 * UserInfoHolder when the request finishes.
 */
package com.calnelor.tenant.security.server.interceptor;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.utils.CompressionUtils;
import com.calnelor.tenant.security.core.utils.RequestUtils;
import com.calnelor.tenant.security.server.adapter.RequestTokenUtils;
import com.calnelor.tenant.security.starter.core.UserInfoHolderUtils;
import com.calnelor.tenant.security.token.decoder.JwtDecoder;
import com.calnelor.tenant.security.token.domain.UserType;

import io.tordenor.web.utils.WebRequestUtils;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class UserContextInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(UserContextInterceptor.class);

    public UserContextInterceptor(ApplicationContext applicationContext) {
        logger.info("tenant-security.UserContextInterceptor initializing...");
        this.applicationContext = applicationContext;

        // Token decoding defaults to false, so user info comes from the header unless this
        // property is set to true.
        tokenDecode = applicationContext.getEnvironment().getProperty("xforce.tenant.security.starter.token.decode.enable", Boolean.class, false);
        logger.info("tokenDecode: {}", tokenDecode);
        secret = applicationContext.getEnvironment().getProperty("xforce.tenant.security.jwt.secret", "<JWT_SECRET>");
        logger.info("secret loaded");
        // This property may be absent, in which case requests carrying no user info pass through
        // with no context set.
        defaultUserInfoJson = applicationContext.getEnvironment().getProperty("xforce.tenant.security.starter.interceptors.default_user_info");
        logger.info("defaultUserInfoJson: {}", defaultUserInfoJson);

        logger.info("tenant-security.UserContextInterceptor initialized");
    }

    private ApplicationContext applicationContext;
    private boolean tokenDecode;
    private String secret;
    private String defaultUserInfoJson;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // Static resource requests skip user-context setup before any header or token is read.
        if (handler instanceof ResourceHttpRequestHandler) {
            logger.debug("handler instanceof ResourceHttpRequestHandler");
            return true;
        }

        boolean isStaticPage = RequestUtils.isStaticPage(request.getRequestURI());
        if (isStaticPage) {
            logger.debug("isStaticPage: true, return");
            return true;
        }

        // This block only logs every userinfo header value; the later getHeader call uses just the
        // first value.
        if (logger.isDebugEnabled()) {
            Map<String, Enumeration<String>> headers = WebRequestUtils.getHeaders(request, UserType.USER.userinfoKey());
            Enumeration<String> userinfoHeaders = headers.get(UserType.USER.userinfoKey());
            while (userinfoHeaders.hasMoreElements()) {
                logger.debug("all header.userinfos: {}", userinfoHeaders.nextElement());
            }
        }

        String compressedUserInfo;

        if(this.tokenDecode) {
            String token = RequestTokenUtils.getToken(request);
            if (StringUtils.isBlank(token)) {
                String message = "访问失败，无效令牌";
                logger.warn("token isBlank, {}, return", message);

                // A blank token still lets the request proceed with no context set; only a warning
                // is logged.
                return true;
            }
            compressedUserInfo = JwtDecoder.parseUserInfoFromToken(token,
                    this.secret);
            logger.debug("userinfo from token: {}", compressedUserInfo);
        } else {
            compressedUserInfo = request.getHeader(UserType.USER.userinfoKey());
            logger.debug("userinfo from header: {}", compressedUserInfo);
        }

        // This check runs after token parsing, so a handler that is not a HandlerMethod still has
        // its token decoded but gets no context.
        if (!(handler instanceof HandlerMethod)) {
            logger.debug("handler is not a HandlerMethod, return");
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        String deCompressedUserInfo;

        if (StringUtils.isEmpty(compressedUserInfo)) {
            if (StringUtils.isEmpty(this.defaultUserInfoJson)) {
                logger.debug("this.defaultUserInfoJson is empty, return");
                return true;
            } else {
                // The default JSON serves as the decompressed form and is encoded to produce a
                // matching compressed form, so both values passed to setUserInfoHolder describe
                // the same user.
                deCompressedUserInfo = this.defaultUserInfoJson;
                compressedUserInfo = CompressionUtils.encode(this.defaultUserInfoJson);
            }
        } else {
            // A value that fails to decompress rejects the request by returning false, whereas
            // missing user info is let through.
            try {
                deCompressedUserInfo = CompressionUtils.decode(compressedUserInfo);
            } catch (Exception e) {
                logger.warn("发生异常:{}, return", e.getMessage());
                return false;
            }
        }

        logger.debug("deCompressedUserInfo: {}", deCompressedUserInfo);
        if (StringUtils.isNotEmpty(deCompressedUserInfo)) {
            try {
                // The boolean from setUserInfoHolder decides whether the handler runs, and any
                // exception it throws rejects the request.
                return UserInfoHolderUtils.setUserInfoHolder(this.applicationContext, compressedUserInfo, deCompressedUserInfo, handlerMethod);
            } catch (Exception e) {
                logger.error("解析用户上下文发生异常:{}, return", e.getMessage());
                return false;
            }
        } else {
            logger.debug("deCompressedUserInfo == null, return");
            return true;
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls this only for requests whose preHandle returned true, including ones that
        // set no context.
        UserInfoHolder.clearContext();
        logger.info("tenant-security.UserInfoHolder.clear...");
    }

}
