// Stand-in for the xplat data library (com.calnelor.xplatdata), which is not served.
package com.calnelor.xplatdata.base;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class XplatDataAutoConfiguration {

    @Bean
    public static BaseDaoStatements baseDaoStatements() {
        return new BaseDaoStatements();
    }
}
