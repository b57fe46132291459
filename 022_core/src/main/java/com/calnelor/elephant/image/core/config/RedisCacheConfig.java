/*
 * Turns on Spring caching backed by Redis. cacheManager builds the primary RedisCacheManager:
 * caches keep entries five minutes and store values as JSON via
 * GenericJackson2JsonRedisSerializer, except caches named in customCache, which get their own TTL
 * in seconds. errorHandler overrides CachingConfigurerSupport's hook, so cache failures are logged
 * rather than thrown.
 */
package com.calnelor.elephant.image.core.config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;

/**
 * redis缓存配置
 */
@Configuration
@EnableCaching
public class RedisCacheConfig extends CachingConfigurerSupport {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 自定义缓存键值管理规则
     */
    @Value("#{${customCache:{:}}}")
    private Map<String, Long> customCache;

    /**
     * 缓存管理器
     *
     * @return CacheManager
     */
    @Bean
    @Primary
    public CacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        // These defaults apply to every cache not listed in customCache, including caches created
        // on first use.
        RedisCacheConfiguration defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig()
                // 默认时间5分钟
                .entryTtl(Duration.ofMinutes(5))
                .serializeValuesWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(new GenericJackson2JsonRedisSerializer()));
        // 默认配置
        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager
                .builder(connectionFactory).cacheDefaults(defaultCacheConfig);
        // 自定义配置
        if (customCache != null && !customCache.isEmpty()) {
            // customCache is read by SpEL as an inline map from cache name to TTL in seconds, and
            // its default {:} is an empty map when the property is unset. Example:
            // customCache={'bills':60} makes cache bills expire after 60 seconds.
            Map<String, RedisCacheConfiguration> customCaches = new HashMap<>(customCache.size());
            // entryTtl returns a new configuration, so each custom cache keeps the JSON serializer
            // while defaultCacheConfig itself stays at five minutes.
            customCache.entrySet().forEach(entry ->
                    customCaches.put(entry.getKey(),
                            defaultCacheConfig.entryTtl(Duration.ofSeconds(entry.getValue())))
            );
            // Listed caches are created at startup with their own configuration.
            builder.initialCacheNames(customCaches.keySet()).withInitialCacheConfigurations(customCaches);
        }
        return builder.build();
    }

    /**
     * 缓存异常处理器
     *
     * @return cacheErrorHandler
     */
    @Bean
    public CacheErrorHandler errorHandler() {
        // Because no handler rethrows, a failed get is treated as a cache miss and the method
        // runs, while a failed put, evict or clear is dropped; only the exception message is
        // logged, without its stack trace.
        CacheErrorHandler cacheErrorHandler = new CacheErrorHandler() {
            @Override
            public void handleCacheGetError(RuntimeException e, Cache cache, Object key) {
                logger.error("handleCacheGetError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCachePutError(RuntimeException e, Cache cache, Object key, Object value) {
                logger.error("handleCachePutError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCacheEvictError(RuntimeException e, Cache cache, Object key) {
                logger.error("handleCacheEvictError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCacheClearError(RuntimeException e, Cache cache) {
                logger.error("handleCacheClearError, cache:{}, message:{}", cache.getName(), e.getMessage());
            }
        };
        return cacheErrorHandler;
    }
}
