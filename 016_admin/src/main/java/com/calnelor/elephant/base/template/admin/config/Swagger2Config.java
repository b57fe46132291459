/*
 * Configures Springfox to publish Swagger 2 documentation for the controllers in the template
 * view.controller package, with a title, version and description supplied by apiInfo.
 */
package com.calnelor.elephant.base.template.admin.config;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * *
 * swagger配置
 */
@Configuration
@EnableSwagger2
public class Swagger2Config {

    @Bean
    public Docket createRestApi() {
        // The package filter alone limits what is documented, since PathSelectors.any adds no
        // further path restriction.
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calnelor.elephant.base.template.manage.view.controller"))
                .paths(PathSelectors.any())
                .build();
    }

    private ApiInfo apiInfo() {
        // A sample success response is built only so that its string form can appear in the
        // description, showing API readers the shape of the shared response.
        CommonResponse template = CommonResponse.ok("成功", true);
        return new ApiInfoBuilder()
                .title("样式模板接口文档")
                .description("返回模板:" + template)
                .version("1.0")
                .build();
    }
}
