package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties;

import lombok.Data;

/**
 * RedisCacheInfo
 */
@Data
public class RedisCacheInfo {
    /**
     * Primitive longs, so 0 when not configured.
     */
    private long ttl;
    private long maxIdleTime;
    private String key;
}
