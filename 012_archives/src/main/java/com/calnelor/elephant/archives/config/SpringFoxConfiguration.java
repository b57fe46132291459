/*
 * Publishes Swagger 2 documentation in every profile except prod, split into two groups. The
 * archives-v1 group documents classes annotated ApiV1Archives and declares the user token header
 * as an API key. The other group documents every RestController whose path lies outside
 * /archives-v1/.
 */
package com.calnelor.elephant.archives.config;

import com.google.common.collect.Lists;
import com.spring4all.swagger.EnableSwagger2Doc;
import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiKey;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.plugins.Docket;

@EnableSwagger2Doc
@Configuration
@Profile(value = "!prod")
public class SpringFoxConfiguration {

    @Bean
    public Docket testApiV1Docket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .securitySchemes(apiKeys())
                .securityContexts(Lists.newArrayList(securityContext()))
                .select().apis(RequestHandlerSelectors.withClassAnnotation(ApiV1Archives.class))
                .build().groupName("archives-v1");
    }

    @Bean
    public Docket otherRestDocket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .select().apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                .paths(path -> !PathSelectors.regex("/archives-v1/.*").apply(path))
                .build().groupName("other");
    }

    private List<ApiKey> apiKeys() {
        // The same user token key serves both as the scheme name, which SecurityReference must
        // match, and as the header name.
        return Lists.newArrayList(new ApiKey(UserType.USER.tokenKey(), UserType.USER.tokenKey(), "header"));
    }

    private SecurityContext securityContext() {
        return SecurityContext.builder()
                .securityReferences(defaultAuth())
                .forPaths(path -> !PathSelectors.regex("/api/archives/v1/.*").apply(path))
                .build();
    }

    private List<SecurityReference> defaultAuth() {
        // One global scope, which defaultAuth wraps in a single-element array for the reference.
        AuthorizationScope authorizationScope
                = new AuthorizationScope("global", "accessEverything");
        AuthorizationScope[] authorizationScopes = new AuthorizationScope[1];
        authorizationScopes[0] = authorizationScope;
        return Lists.newArrayList(
                new SecurityReference(UserType.USER.tokenKey(), authorizationScopes));
    }
}
