package com.calnelor.elephant.image;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.spring4all.swagger.EnableSwagger2Doc;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * Component scanning covers several packages outside this module, so beans from those packages
 * load here too. Mappers are found only under the repository package. The older copies of the
 * Apollo refresh and counter configurations in core.config give way to those in core.business.config.
 */
@EnableSwagger2Doc
@EnableApolloConfig
@ComponentScan(value = {"com.calnelor.elephant","com.calnelor.feign",
        "com.calnelor.phoenix",
        "com.calnelor.ultraman.oqsengine.data.om.config",
        "com.calnelor.tenant.data.auth" },
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX,
                pattern = "com\\.calnelor\\.elephant\\.image\\.core\\.config\\.(ApolloRefreshConfig|CounterConfig)"))
@SpringBootApplication
@MapperScan({"com.calnelor.elephant.image.core.repository", "com.calnelor.elephant.image.repository"})
public class ImageApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImageApplication.class,args);
    }
}
