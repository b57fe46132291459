/*
 * Outside the prod profile, registers two Swagger document groups. bigproject-openapi-v1 holds
 * controllers annotated ApiV1ProjectOpenapi and declares an X-Access-Token header key, applied to
 * every path except login. other holds every RestController whose path is not under
 * /bigproject-openapi-v1/. A controller carrying both annotations can appear in both groups unless
 * its path falls under that prefix.
 */
package com.calnelor.bigproject.openapi.config;

import com.google.common.collect.Lists;
import com.spring4all.swagger.EnableSwagger2Doc;
import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;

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
 * swagger配置.
 *
 */
@Profile("!prod")
@Configuration
@EnableSwagger2Doc
public class SpringFoxConfiguration {
    /**
     * Selection is by class annotation only, with no path filter, so every method of an annotated
     * controller is documented here.
     */
    @Bean
    public Docket testApiV1Docket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .securitySchemes(apiKeys())
                .securityContexts(Lists.newArrayList(securityContext()))
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(ApiV1ProjectOpenapi.class))
                .build()
                .groupName("bigproject-openapi-v1");
    }

    @Bean
    public Docket otherRestDocket() {
        return new Docket(DocumentationType.SWAGGER_2)
                .select()
                .apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                .paths(path -> !PathSelectors.regex("/bigproject-openapi-v1/.*").apply(path))
                .build()
                .groupName("other");
    }

    private List<ApiKey> apiKeys() {
        // The key is sent as a request header; its name must match the reference built in
        // defaultAuth for Swagger UI to attach the token.
        return Lists.newArrayList(new ApiKey("X-Access-Token", "X-Access-Token", "header"));
    }

    private SecurityContext securityContext() {
        // Login is excluded so Swagger UI sends it without a token; every other path in the v1
        // group gets the header.
        return SecurityContext.builder()
                .securityReferences(defaultAuth())
                .forPaths(path -> !PathSelectors.regex("/api/bigproject/openapi/v1/user/login").apply(path))
                .build();
    }

    private List<SecurityReference> defaultAuth() {
        // A single global scope is attached, since an API-key scheme carries no finer scopes.
        AuthorizationScope authorizationScope = new AuthorizationScope("global", "accessEverything");
        return Lists.newArrayList(new SecurityReference("X-Access-Token", new AuthorizationScope[]{authorizationScope}));
    }

}
