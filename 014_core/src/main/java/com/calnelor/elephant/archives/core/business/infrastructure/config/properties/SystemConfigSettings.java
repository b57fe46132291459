package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;

import org.springframework.stereotype.Component;

/**
 * The system configuration used when a tenant has none of its own.
 */
@Component
public class SystemConfigSettings {

    public SystemConfig getSystemConfig() {
        return SystemConfig.builder().build();
    }
}
