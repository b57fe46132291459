/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ContextConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ContextService contextService() {
        return new ContextService();
    }
}
