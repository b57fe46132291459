// Stand-in for the context and dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tech.base.core.dispatcher.QueryHandlerDispatcher;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class TechBaseAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ContextService techContextService() {
        return new ContextService();
    }

    @Bean
    @ConditionalOnMissingBean
    public QueryHandlerDispatcher techQueryHandlerDispatcher(ConfigurableListableBeanFactory beanFactory) {
        return new QueryHandlerDispatcher(beanFactory);
    }
}
