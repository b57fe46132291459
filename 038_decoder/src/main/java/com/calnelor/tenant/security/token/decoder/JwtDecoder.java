/*
 * Decodes a JWT into a map of string claims, then verifies the token with a secret; when the
 * claims carry a positive numeric tenant id that is a key in the supplied map, that tenant's
 * secret is used instead. A blank token, an expired token or any decode or verify failure yields
 * null. Callers pass the returned map to the user-info extractor, which accepts it only when the
 * type claim equals the user type value and the userinfo claim is not blank.
 */
package com.calnelor.tenant.security.token.decoder;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.calnelor.tenant.security.core.jwt.JwtUtils;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token解析类
 */
public class JwtDecoder {

    private static final Logger log = LoggerFactory.getLogger(JwtDecoder.class);

    /**
     * 解析token
     * @param token 待解析token
     * @param secret secret
     * @param tenantSecrets 按租户id区分的secret
     * @return 解析结果
     */
    public static Map<String, String> decode(String token, String secret, Map<Long, String> tenantSecrets) {
        // Stays null for a blank token, so control falls through to the not-logged-in branch
        // below.
        Map<String, String> claims = null;
        if (StringUtils.isNotBlank(token)) {
            try {
                claims = JwtUtils.decodeToken(token);
                if (claims != null && !claims.isEmpty()) {
                    if (tenantSecrets != null && !tenantSecrets.isEmpty()) {
                        // For example "42" selects the entry for key 42L if present, while "abc",
                        // "0" or "-3" keep the default secret.
                        String tenantIdVal = claims.get("tenant_secret_id");
                        if (!JwtUtils.isBlank(tenantIdVal)) {
                            try {
                                long tenantId = Long.parseLong(tenantIdVal);
                                if (tenantId > 0) {
                                    secret = tenantSecrets.getOrDefault(tenantId, secret);
                                }
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    }

                    // A verification failure throws into the catches below, so the claims read
                    // above are only returned when this call completes.
                    JwtUtils.verifyTokenBySerect(token, secret);
                }
            } catch (TokenExpiredException e) {
                log.warn("token过期异常TokenExpiredException,token=={}", token);
                String message = "token过期，请重新登录";
                log.warn(message);
                return null;
            } catch (Exception e) {
                String message = "token解析失败";
                log.warn("{}, token={}", message, token);
                return null;
            }
        }
        if (claims == null) {
            String message = "访问失败，没有登录";
            log.warn("claims == null, {}", message);
            return null;
        } else {
            return claims;
        }
    }

    @Deprecated
    public static Map<String, String> decode(String token, String secret) {
        // An empty tenant map leaves the given secret in use for every token.
        return decode(token, secret, Collections.emptyMap());
    }

    /**
     * 解析guard的userInfo
     * @param claims 列表数据
     * @return userInfo
     */
    public static String parseUserInfoFromClaims(Map<String, String> claims) {
        if (claims == null) {
            String message = "访问失败，没有登录";
            log.warn("claims == null, {}", message);
            return null;
        }

        String systemType = claims.get("type");
        // Calling equals on the constant means a missing type claim returns null instead of
        // throwing.
        if (!UserType.USER.value().equals(systemType)) {
            String message = "token非法，请重新登录";
            log.warn("claims == null, {}", message);
            return null;
        }

        String encodedUserInfo = claims.get("userinfo");
        if (StringUtils.isBlank(encodedUserInfo)) {
            String message = "访问失败，无效令牌";
            log.warn("userinfo isBlank, {}", message);
            return null;
        }

        return encodedUserInfo;
    }

    /**
     * 从token中解析userInfo
     * @param token token
     * @param secret 口令
     * @return userInfo
     */
    public static String parseUserInfoFromToken(String token, String secret) {
        // Goes through the two-argument overload, so per-tenant secrets are never consulted here.
        Map<String, String> claims = decode(token, secret);
        return parseUserInfoFromClaims(claims);
    }
}
