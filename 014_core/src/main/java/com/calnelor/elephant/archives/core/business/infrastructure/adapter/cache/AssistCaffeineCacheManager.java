/*
 * Extends Spring's CaffeineCacheManager so that named caches can use their own Caffeine spec,
 * while other caches fall back to a shared default spec. def sets the default spec, specials
 * registers per-name builders, and createNativeCaffeineCache picks between them whenever the
 * manager creates a cache.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties.CacheInfo;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.cache.caffeine.CaffeineCacheManager;

/**
 * 辅助caffeine创建自定义的缓存【CaffeineCache】
 *
 */
public class AssistCaffeineCacheManager extends CaffeineCacheManager {
    /**
     * Holds per-name builders; a cache name missing here is built from the superclass default
     * spec.
     */
    private final Map<String, Caffeine<Object, Object>> builders = Maps.newHashMap();
    private CacheLoader cacheLoader;

    public AssistCaffeineCacheManager def(CacheInfo defaultCache) {
        Preconditions.checkNotNull(defaultCache, "local cache must set value");
        this.setCacheSpecification(defaultCache.toString());
        return this;
    }

    public AssistCaffeineCacheManager specials(List<CacheInfo> specials) {
        // A null or empty list keeps the current builders. A non-empty list replaces all of them,
        // and if a name repeats, its last spec is kept.
        if (CollectionUtils.isNotEmpty(specials)) {
            this.builders.clear();
            specials.forEach(cache ->
                    this.builders.put(cache.getCacheName(), Caffeine.from(cache.toString()))
            );
        }
        return this;
    }

    @Override
    public void setCacheLoader(CacheLoader<Object, Object> cacheLoader) {
        super.setCacheLoader(cacheLoader);
        // Kept locally so that special builders can also produce loading caches.
        this.cacheLoader = cacheLoader;
    }

    @Override
    protected Cache<Object, Object> createNativeCaffeineCache(String name) {
        Caffeine<Object, Object> caffeine = builders.get(name);
        if (caffeine == null) {
            return super.createNativeCaffeineCache(name);
        } else {
            // With a loader set, the special cache becomes a loading cache, the same as the ones
            // the superclass builds.
            if (cacheLoader != null) {
                return caffeine.build(cacheLoader);
            } else {
                return caffeine.build();
            }
        }
    }
}
