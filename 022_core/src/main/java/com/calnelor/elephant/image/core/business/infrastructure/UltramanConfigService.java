/*
 * Exposes one switch injected by Spring from image.ultraman.batch.enabled, which falls back to
 * true when that property is not set.
 */
package com.calnelor.elephant.image.core.business.infrastructure;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ultraman配置服务.
 */
@Component
public class UltramanConfigService {

    @Value("${image.ultraman.batch.enabled:true}")
    private boolean batchEnabled;

    public boolean isBatchEnabled() {
        return batchEnabled;
    }
}
