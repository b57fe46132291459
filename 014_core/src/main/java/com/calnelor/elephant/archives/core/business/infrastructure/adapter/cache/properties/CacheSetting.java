/*
 * Binds properties under the cache.local prefix into one default local cache, a list of special
 * local caches and a list of Redis cache entries. CacheConfiguration reads these getters when it
 * builds its two cache managers.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 自定义cache配置项
 */
@Data
@ConfigurationProperties(prefix = "cache.local")
public class CacheSetting {
    /**
     * Passed to the local cache manager through def(...) in CacheConfiguration.
     */
    private CacheInfo defaultCache;

    /**
     * Stays null when no special caches are configured, and is passed to specials(...) as it
     * stands.
     */
    private List<CacheInfo> specialCache;

    /**
     * Passed to CacheUtil.getRedisConfig when the Redisson cache manager is built.
     */
    private List<RedisCacheInfo> redisCache;

    public void setRedisCache(List<RedisCacheInfo> redisCache) {
        this.redisCache = redisCache;
    }

    public CacheInfo getDefaultCache() {
        return defaultCache;
    }

    public List<CacheInfo> getSpecialCache() {
        return specialCache;
    }

    public List<RedisCacheInfo> getRedisCache() {
        return redisCache;
    }

    public void setDefaultCache(CacheInfo defaultCache) {
        this.defaultCache = defaultCache;
    }

    public void setSpecialCache(List<CacheInfo> specialCache) {
        this.specialCache = specialCache;
    }

}
