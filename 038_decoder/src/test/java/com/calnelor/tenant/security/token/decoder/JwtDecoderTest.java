/*
 * Checks that parseUserInfoFromToken returns the userinfo claim of an HMAC-256 token when given
 * the signing secret.
 */
package com.calnelor.tenant.security.token.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.calnelor.tenant.security.token.domain.UserType;

import org.junit.jupiter.api.Test;

class JwtDecoderTest {

    @Test
    void decodesUserInfoOfTokenSignedWithSecret() {
        String token = JWT.create().withClaim("type", UserType.USER.value()).withClaim("userinfo", "eJyrVg==")
                .sign(Algorithm.HMAC256("s3cret"));
        assertEquals("eJyrVg==", JwtDecoder.parseUserInfoFromToken(token, "s3cret"));
        // A different secret yields null rather than an exception.
        assertNull(JwtDecoder.parseUserInfoFromToken(token, "other"));
    }
}
