// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;

import java.util.HashMap;
import java.util.Map;

public final class JwtUtils {
    private JwtUtils() {
    }

    /** The claims of a token as strings (non-string claims map to null), read without checking the signature. */
    public static Map<String, String> decodeToken(String token) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Claim> entry : JWT.decode(token).getClaims().entrySet()) {
            result.put(entry.getKey(), entry.getValue().asString());
        }
        return result;
    }

    /** Throws a JWTVerificationException (TokenExpiredException when expired) unless the token is signed with the secret. */
    public static void verifyTokenBySerect(String token, String secret) {
        JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
