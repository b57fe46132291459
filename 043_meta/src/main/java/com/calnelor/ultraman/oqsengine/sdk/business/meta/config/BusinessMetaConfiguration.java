/*
 * Spring configuration that registers one BusinessFacade bean, built from the entity facade, the
 * execution config and an optional context service.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta.config;

import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.impl.BusinessFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 业务集合的装配
 */
@Configuration
public class BusinessMetaConfiguration {

    @Bean
    public BusinessFacade businessFacade(EntityFacade entityFacade, ExecutionConfig config, ObjectProvider<ContextService> contextService) {
        // getIfAvailable returns null when no ContextService bean is defined, so the facade is
        // still created and receives null for its context service.
        return new BusinessFacadeImpl(entityFacade, config, contextService.getIfAvailable());
    }
}
