/*
 * Starts the Spring Boot admin application, scanning components under the shared template package
 * and registering MyBatis mappers from the repository dao package.
 */
package com.calnelor.elephant.base.template.admin;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * *
 * 应用入口
 */
@ComponentScan(value = "com.calnelor.elephant.base.template")
@SpringBootApplication
@MapperScan("com.calnelor.elephant.base.template.manage.repository.dao")
public class StyleTemplateAdminApplication {

    public static void main(String[] args) {
        // Command-line arguments are passed through to Spring unchanged.
        SpringApplication.run(StyleTemplateAdminApplication.class, args);
    }

}
