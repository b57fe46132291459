package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;

import org.springframework.stereotype.Component;

/**
 * The system configuration used when a tenant has none of its own: SystemConfig's defaults
 * (upload types, sizes, approval process codes).
 */
@Component
public class SystemConfigSettings {

    /**
     * Builds a new SystemConfig on each call, so a caller's changes to it reach no other caller.
     */
    public SystemConfig getSystemConfig() {
        return new SystemConfig();
    }
}
