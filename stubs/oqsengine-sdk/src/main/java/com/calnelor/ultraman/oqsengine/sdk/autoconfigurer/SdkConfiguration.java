/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.autoconfigurer;

import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The SDK's beans over one in-process store. */
@Configuration
public class SdkConfiguration {

    private final ExecutorService exec = Executors.newCachedThreadPool();

    public ExecutorService getExec() {
        return exec;
    }

    @Bean
    public MetadataRepository metadataRepository(@Value("${xplat.meta.oqsengine.data.om.app-code:}") String appCode) {
        return new MetadataRepository(appCode);
    }

    @Bean
    public MemoryStore memoryStore(MetadataRepository metadataRepository) {
        return new MemoryStore(metadataRepository);
    }

    @Bean
    public EntityService entityService(MemoryStore memoryStore) {
        return new EntityServiceImpl(memoryStore);
    }

    @Bean
    public EntityFacade entityFacade(MemoryStore memoryStore) {
        return new EntityFacade(memoryStore);
    }

    @Bean
    public ExecutionConfig executionConfig() {
        return new ExecutionConfig();
    }
}
