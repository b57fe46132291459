/*
 * Creates and checks HMAC-256 signed JWTs whose claims are flat string maps. getToken signs a
 * caller's map with a secret and an expiry. packageClaims builds a string map from the injected
 * ImagePageSettings in the shape getToken accepts. verifyAndDecodeToken checks signature, issuer
 * and expiry through verifyToken before decodeToken turns the claims back into strings. The ISSUER
 * value is written into every token and required on verification, so both sides must share it as
 * well as the secret.
 */
package com.calnelor.elephant.basecommon.system.token;

import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *@description: jwt方式的token
 */
@Component
public class TokenJwtUtils {
    private final static Logger logger = LoggerFactory.getLogger(TokenJwtUtils.class);
    /**
     * Static and shared by the instance and static methods: getToken writes it as iss, and
     * verifyToken rejects any token whose iss differs.
     */
    private static String ISSUER = "exampleissuer";
    /**
     * Injected by Spring and read only by packageClaims, so the static methods work without a bean
     * instance.
     */
    @Autowired
    private ImagePageSettings imagePageSettings;

    /**
     * 根据传入的数据生成token
     *
     * @param secret     密钥
     * @param claims     存放在token里的数据
     * @param expireDate 过期时间
     * @return String
     */
    public String getToken(String secret, Map<String, String> claims, Date expireDate) {
        // Any failure, including a null or blank secret rejected by checkSecret, is logged and
        // turned into a null return instead of being thrown, so callers must test for null.
        try {
            // 密钥校验
            checkSecret(secret);
            Algorithm ALGORITHM = Algorithm.HMAC256(secret);
            JWTCreator.Builder builder = JWT.create().withIssuer(ISSUER)
                    .withExpiresAt(expireDate)
                    .withClaim("iss", ISSUER);
            // Each caller entry is added as a string claim beside iss and exp.
            claims.forEach(builder::withClaim);

            return builder.sign(ALGORITHM);
        } catch (Exception e) {
            logger.error("生成token异常");
            return null;
        }
    }

    /**
     * 密钥校验
     *
     * @param secret 密钥
     */
    private static void checkSecret(String secret) {
        if (secret == null || secret.trim().equals("")) {
            throw new RuntimeException("密钥不能为空。");
        }
    }

    /*
     *
     * Decode token
     */
    public static Map<String, String> decodeToken(String token) throws TokenExpiredException {
        // JWT.decode only parses the token and checks neither signature nor expiry, so a result
        // here does not prove the token is genuine. A parse failure or a token without claims is
        // logged and returns null.
        try {
            DecodedJWT decodedJWT
                    = JWT.decode(token);
            return getStringMapFromClaim(token, decodedJWT);
        } catch (Exception e) {
            logger.warn(e.getMessage());
            String message = "解析token失败";
            logger.error("token: " + token + ", " + message);
            return null;
        }
    }

    /**
     * Verify token
     *
     * @param secret 密钥
     * @param token  token
     * @throws JWTVerificationException 异常
     */
    public static void verifyToken(String secret, String token) throws TokenExpiredException {
        try {
            Algorithm ALGORITHM = Algorithm.HMAC256(secret);
            JWTVerifier JWT_VERIFIER = JWT.require(ALGORITHM)
                    .withClaim("iss", ISSUER)
                    .build();
            // Expired tokens and other verification failures are logged and rethrown unchanged.
            // Any other error, such as a null secret rejected by Algorithm.HMAC256, is wrapped in
            // a RuntimeException.
            JWT_VERIFIER.verify(token);
        } catch (TokenExpiredException expired) {
            logger.error("token过期，token=={}", token);
            throw expired;
        } catch (JWTVerificationException verificationException) {
            logger.error("token校验失败，token=={}", token);
            throw verificationException;
        } catch (Exception e) {
            throw new RuntimeException("解析token失败", e);
        }
    }

    /**
     * 校验并解析token
     *
     * @param secret 密钥
     * @param token  token
     * @throws JWTVerificationException 异常
     */
    public static Map<String, String> verifyAndDecodeToken(String secret, String token) throws TokenExpiredException {
        // Verification runs first, so the decode only runs for tokens that passed the signature,
        // issuer and expiry checks. A failed check throws instead of returning null.
        verifyToken(secret, token);
        return decodeToken(token);
    }

    /**
     * 从DecodedJWT的Claim数据中获取Map[String,String]形式的结果。
     *
     * @param token      token
     * @param decodedJWT token解析后的JWT
     * @return Map[String, String]形式的结果
     */
    private static Map<String, String> getStringMapFromClaim(String token, DecodedJWT decodedJWT) {
        Map<String, Claim> claims = decodedJWT.getClaims();
        // A token with no claims counts as a decode failure; decodeToken catches the exception and
        // returns null.
        if (claims.isEmpty()) {
            String message = "解析token失败";
            logger.error("token: " + token + ", " + message);
            throw new JWTDecodeException(message);
        }

        Map<String, String> result = new HashMap<>();
        for (Iterator<Map.Entry<String, Claim>> iterator = claims.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Claim> entry = iterator.next();
            if (entry.getKey() == null) {
                logger.warn("entry.getKey() == null");
                continue;
            }
            if (entry.getValue() == null) {
                logger.warn("entry.getValue() == null");
                continue;
            }
            // Null keys or claims are skipped with a warning, and each remaining claim is stored
            // through Claim.asString.
            result.put(entry.getKey(), entry.getValue().asString());
        }
        return result;
    }
    public Map<String,String> packageClaims(){
        //固定参数集合
        Map<String,String> claimsMap= Maps.newHashMap();
        claimsMap.put("type","1");
        claimsMap.put("iss",ISSUER);
        claimsMap.put("tenant_secret_id",imagePageSettings.getTenantId());
        claimsMap.put("userid",imagePageSettings.getUserId());
        //-----userinfo-started-----
        JSONObject jsonObject = new JSONObject();
        //appIds封装
        List<Integer> appIdList = Arrays.stream(imagePageSettings.getAppIds().split(",")).map(r -> Integer.valueOf(r)).distinct().collect(Collectors.toList());
        jsonObject.put("appIds",appIdList);
        jsonObject.put("tenantId",imagePageSettings.getTenantId());
        jsonObject.put("id",imagePageSettings.getUserId());
        // The user info JSON goes into the claims through CompressionUtils.encode rather than as
        // plain JSON text.
        claimsMap.put("userinfo",CompressionUtils.encode(jsonObject.toJSONString(),1));
        //-----userinfo-end-----
        return claimsMap;
    }
}
