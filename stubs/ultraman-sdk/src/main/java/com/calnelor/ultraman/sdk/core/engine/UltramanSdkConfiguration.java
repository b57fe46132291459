// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.tech.base.core.dispatcher.QueryHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class UltramanSdkConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public EntityEngine entityEngine(EntityService entityService) {
        return new OqsEntityEngine(entityService);
    }

    @Bean
    public TechQueryHandlerBridge techQueryHandlerBridge(QueryHandlerDispatcher techQueryHandlerDispatcher) {
        return new TechQueryHandlerBridge(techQueryHandlerDispatcher);
    }
}
