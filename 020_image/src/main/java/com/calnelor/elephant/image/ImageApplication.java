package com.calnelor.elephant.image;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.spring4all.swagger.EnableSwagger2Doc;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Component scanning covers several packages outside this module, so beans from those packages
 * load here too. Mappers are found only under the repository package.
 */
@EnableSwagger2Doc
@EnableApolloConfig
@ComponentScan({"com.calnelor.elephant","com.calnelor.feign",
        "com.calnelor.phoenix",
        "com.calnelor.ultraman.oqsengine.data.om.config",
        "com.calnelor.tenant.data.auth" })
@SpringBootApplication
@MapperScan("com.calnelor.elephant.image.core.repository")
public class ImageApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImageApplication.class,args);
    }
}
