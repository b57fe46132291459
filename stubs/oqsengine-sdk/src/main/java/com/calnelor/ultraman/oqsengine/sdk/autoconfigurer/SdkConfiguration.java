/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.autoconfigurer;

import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.controller.EntityController;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.handler.EntityServiceHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.service.HandleResultValueService;
import com.calnelor.ultraman.oqsengine.sdk.service.PlainEntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.ultraman.oqsengine.sdk.service.export.BulkService;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceExImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.PlainEntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.DictRepository;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionalInterceptor;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.xplat.galaxy.framework.context.ContextConfiguration;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.io.Resource;

/** The SDK's beans over one in-process store. */
@Configuration
@ComponentScan(basePackageClasses = EntityController.class)
@AutoConfigureAfter(ContextConfiguration.class)
public class SdkConfiguration {

    @Bean
    public MetadataRepository metadataRepository(@Value("${xplat.meta.oqsengine.data.om.app-code:}") String appCode) {
        return new MetadataRepository(appCode);
    }

    @Bean
    public DictRepository dictRepository() {
        return new DictRepository();
    }

    /** The store, holding at start the entity classes, pages and entities the service ships (see MemoryStore#load). */
    @Bean
    public MemoryStore memoryStore(MetadataRepository metadataRepository,
                                   @Value("${xplat.oqsengine.sdk.data:classpath:oqsengine-data.json}") Resource data) throws IOException {
        MemoryStore store = new MemoryStore(metadataRepository);
        if (data.exists()) {
            try (InputStream in = data.getInputStream()) {
                store.load(in);
            }
        }
        return store;
    }

    @Bean
    public EntityService entityService(MemoryStore memoryStore) {
        return new EntityServiceImpl(memoryStore);
    }

    @Bean
    public PlainEntityService plainEntityService(EntityService entityService) {
        return new PlainEntityServiceImpl(entityService);
    }

    @Bean
    public EntityServiceEx entityServiceEx(EntityService entityService, MetadataRepository metadataRepository, DictRepository dictRepository) {
        return new EntityServiceExImpl(entityService, metadataRepository, dictRepository);
    }

    @Bean
    public EntityFacade entityFacade(MemoryStore memoryStore) {
        return new EntityFacade(memoryStore);
    }

    @Bean
    public ExecutionConfig executionConfig() {
        return new ExecutionConfig();
    }

    @Bean
    public BulkService bulkService(EntityFacade entityFacade, MemoryStore memoryStore) {
        return new BulkService(entityFacade, memoryStore);
    }

    @Bean
    public HandleResultValueService handleResultValueService() {
        return new HandleResultValueService();
    }

    @Bean
    public EntityServiceClient entityServiceClient(MemoryStore memoryStore) {
        return new EntityServiceClient(memoryStore);
    }

    @Bean
    public DefaultEntityServiceHandler defaultEntityServiceHandler() {
        return new DefaultEntityServiceHandler();
    }

    @Bean
    public EntityServiceHandlerDispatcher entityServiceHandlerDispatcher(EntityService entityService) {
        return new EntityServiceHandlerDispatcher(entityService, defaultEntityServiceHandler());
    }

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static Advisor oqsTransactionalAdvisor(MemoryStore memoryStore) {
        return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(OqsTransactional.class),
                new OqsTransactionalInterceptor(memoryStore));
    }
}
