/*
 * Starts the image service as a Spring Boot application with Apollo configuration, Swagger docs,
 * MyBatis mappers from the core repository package and components from three package trees.
 */
package com.calnelor.elephant.wilmar.image;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.spring4all.swagger.EnableSwagger2Doc;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * The com.calnelor.elephant scan covers this class's own package, so the Servicehandler beans are
 * picked up.
 */
@EnableSwagger2Doc
@EnableApolloConfig
@ComponentScan(value = {"com.calnelor.elephant", "com.calnelor.feign", "com.calnelor.phoenix"})
@SpringBootApplication
@MapperScan("com.calnelor.elephant.wilmar.image.core.repository")
public class WilmarImageApplication {
     public static void main(String[] args) {
          SpringApplication.run(WilmarImageApplication.class,args);
     }
}
