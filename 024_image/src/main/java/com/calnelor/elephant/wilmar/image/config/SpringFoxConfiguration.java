/*
 * Outside the prod profile, publishes two Swagger 2 documentation groups. "image-v1" lists every
 * endpoint of classes annotated with ApiV1Image. It also declares a header API key named after the
 * USER token key, and that key applies only to paths outside /api/image/v1/. "other" lists
 * endpoints of every RestController class except those whose paths match /image-v1/.
 */
package com.calnelor.elephant.wilmar.image.config;

import com.google.common.collect.Lists;
import com.spring4all.swagger.EnableSwagger2Doc;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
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

/**
 * 启用swagger的配置类
 */
@Profile("!prod")
@Configuration
@EnableSwagger2Doc
public class SpringFoxConfiguration {

    /**
     * This group has no path filter, so every handler in an ApiV1Image class appears here.
     */
    @Bean
    public Docket testApiV1Docket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .securitySchemes(apiKeys())
                .securityContexts(Lists.newArrayList(securityContext()))
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(ApiV1Image.class))
                .build()
                .groupName("image-v1");
    }

    @Bean
    public Docket otherRestDocket() {
        // The excluded prefix is /image-v1/, not the /api/image/v1/ used in securityContext. A
        // RestController mapped under /api/image/v1/ therefore still shows in this group.
        return new Docket(DocumentationType.SWAGGER_2)
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                .paths(input -> !PathSelectors.regex("/image-v1/.*").apply(input))
                .build()
                .groupName("other");
    }

    private List<ApiKey> apiKeys() {
        // The scheme name and the header name are both the USER token key, so Swagger UI sends the
        // entered token under that header.
        return Lists.newArrayList(new ApiKey(UserType.USER.tokenKey(), UserType.USER.tokenKey(), "header"));
    }

    private SecurityContext securityContext() {
        // The token requirement is attached only to paths not matching /api/image/v1/.*, so those
        // operations are documented without it.
        return SecurityContext.builder()
                .securityReferences(defaultAuth())
                .forPaths(path -> !PathSelectors.regex("/api/image/v1/.*").apply(path))
                .build();
    }

    private List<SecurityReference> defaultAuth() {
        // A single global scope, referenced once in defaultAuth's list.
        AuthorizationScope authorizationScope = new AuthorizationScope("global", "accessEverything");
        return Lists.newArrayList(new SecurityReference(UserType.USER.tokenKey(), new AuthorizationScope[]{authorizationScope}));
    }
}
