package com.calnelor.bigproject.openapi;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.spring4all.swagger.EnableSwagger2Doc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Component scanning covers the whole com.calnelor package, so beans from shared libraries under
 * that root are picked up as well as this module's own.
 */
@EnableSwagger2Doc
@EnableApolloConfig
@ComponentScan(value = {"com.calnelor"})
@SpringBootApplication
public class BigProjcetOpenapiApplication {
    public static void main(String[] args) {
        SpringApplication.run(BigProjcetOpenapiApplication.class, args);
    }
}
