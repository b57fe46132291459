/*
 * Publishes two Swagger 2 documentation groups, both switched on or off by swagger.enabled.
 * "image-v1" lists controllers whose class carries ApiV1Image and declares a header API key named
 * after the user token key, required on every path but login. "other" lists every RestController
 * whose path lies outside /api/image-saas/v1/. One filter works by annotation and the other by
 * path, so a class may land in both groups, or in neither if it sits under that prefix without
 * ApiV1Image.
 */
package com.calnelor.elephant.image.config;

import com.google.common.collect.Lists;
import com.spring4all.swagger.EnableSwagger2Doc;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiKey;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@EnableSwagger2Doc
public class SpringFoxConfiguration {

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${swagger.enabled:true}")
    private Boolean enabled;

    @Bean
    public Docket testApiV1Docket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(enabled)
                .securitySchemes(apiKeys())
                .securityContexts(Lists.newArrayList(securityContext()))
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(ApiV1Image.class))
                .build()
				.groupName("image-v1");
    }

    @Bean
    public Docket otherRestDocket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(enabled)
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                .paths(input -> !PathSelectors.regex("/api/image-saas/v1/.*").apply(input))
                .build()
                .groupName("other");
    }

    private List<ApiKey> apiKeys() {
        // Name and key name are both the token key; the security reference in defaultAuth must use
        // this same name to attach the scheme.
        return Lists.newArrayList(new ApiKey(
                UserType.USER.tokenKey(),
                UserType.USER.tokenKey(),
                "header"));
    }

    private SecurityContext securityContext() {
        return SecurityContext.builder()
                .securityReferences(defaultAuth())
                .forPaths(path -> !PathSelectors.regex("/api/image-saas/v1/user/login").apply(path))
                .build();
    }

    private List<SecurityReference> defaultAuth() {
        // A single global scope, linked to the key scheme by name.
        AuthorizationScope authorizationScope = new AuthorizationScope("global", "accessEverything");
        AuthorizationScope[] authorizationScopes = new AuthorizationScope[1];
        authorizationScopes[0] = authorizationScope;
        return Lists.newArrayList(
                new SecurityReference(UserType.USER.tokenKey(), authorizationScopes));
    }

    

}
