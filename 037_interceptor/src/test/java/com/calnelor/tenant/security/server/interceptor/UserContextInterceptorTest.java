/*
 * Starts a servlet context with Spring MVC auto-configuration, the interceptor configuration and a
 * /me controller. MockMvc then checks that the user reaches the handler from either the userinfo
 * header or a signed token. A third check confirms that other WebMvcConfigurer beans still take
 * effect.
 */
package com.calnelor.tenant.security.server.interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.utils.CompressionUtils;
import com.calnelor.tenant.security.token.domain.UserType;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

class UserContextInterceptorTest {

    @RestController
    static class UserController {
        /**
         * Reads UserInfoHolder on the request thread and answers tenantId/username, so the body
         * shows whatever user the interceptor stored before the handler ran.
         */
        @GetMapping("/me")
        String me() {
            return UserInfoHolder.get().getTenantId() + "/" + UserInfoHolder.get().getUsername();
        }
    }

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(WebMvcAutoConfiguration.class, UserContextInterceptorConfiguration.class))
            .withBean(UserController.class);

    @Test
    void userOfHeaderReachesHandler() {
        // The userinfo header carries JSON encoded by CompressionUtils, and tenantId "42" with
        // username amy must come back as 42/amy.
        String userinfo = CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"42\",\"username\":\"amy\"}");
        runner.run(context -> MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/me").header(UserType.USER.userinfoKey(), userinfo))
                .andExpect(content().string("42/amy")));
    }

    @Test
    void userOfTokenReachesHandler() {
        // Here tenantId is a JSON number, 43, and it must still print as 43.
        String userinfo = CompressionUtils.encode("{\"tenantId\":43,\"username\":\"bob\"}");
        // The type claim marks the token as a USER token and the userinfo claim holds the encoded
        // JSON. The token is signed with HMAC-256 under the same secret that is set as a property
        // below.
        String token = JWT.create().withClaim("type", UserType.USER.value()).withClaim("userinfo", userinfo)
                .sign(Algorithm.HMAC256("s3cret"));
        // Both properties are set: token decoding is enabled, and the configured secret matches
        // the one that signed the token.
        runner.withPropertyValues("xforce.tenant.security.starter.token.decode.enable=true",
                        "xforce.tenant.security.jwt.secret=s3cret")
                .run(context -> MockMvcBuilders.webAppContextSetup(context).build()
                        .perform(get("/me").header(UserType.USER.tokenKey(), token))
                        .andExpect(content().string("43/bob")));
    }

    @Test
    void viewControllerIsServed() {
        // Adds a second WebMvcConfigurer with a /gone status controller. A 410 response shows that
        // the interceptor configuration leaves other MVC configurers in effect.
        runner.withBean(WebMvcConfigurer.class, () -> new WebMvcConfigurer() {
            @Override
            public void addViewControllers(ViewControllerRegistry registry) {
                registry.addStatusController("/gone", HttpStatus.GONE);
            }
        }).run(context -> MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/gone")).andExpect(status().isGone()));
    }
}
