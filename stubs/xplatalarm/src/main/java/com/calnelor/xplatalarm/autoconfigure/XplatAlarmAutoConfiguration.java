// Stand-in for the xplat alarm library (com.calnelor.xplatalarm), which is not served.
package com.calnelor.xplatalarm.autoconfigure;

import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class XplatAlarmAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public XplatExceptionAlarmService xplatExceptionAlarmService(@Value("${spring.application.name:application}") String project) {
        return new XplatExceptionAlarmService(project);
    }
}
