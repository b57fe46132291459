/*
 * Enables Spring caching backed by Redis. Every cache defaults to a five-minute TTL with values
 * stored as JSON. Each cache named in the customCache property gets its own TTL in seconds and is
 * created at startup. The error handler logs get, put, evict and clear failures instead of
 * rethrowing them, so a failing cache does not stop the cached method's business flow.
 */
package com.calnelor.elephant.wilmar.image.core.config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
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

@Configuration
@EnableCaching
public class RedisCacheConfig extends CachingConfigurerSupport {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * customCache is a SpEL map of cache name to TTL in seconds, for example {'ticket':60}. If the
     * property is missing, the map is empty.
     */
    @Value("#{${customCache:{:}}}")
    private Map<String, Long> customCache;

    @Bean
    @Primary
    public CacheManager cacheManager(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory){
        RedisCacheConfiguration defaultCacheConfig =RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofMinutes(5))
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(new GenericJackson2JsonRedisSerializer()));
        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager.builder(connectionFactory)
                .cacheDefaults(defaultCacheConfig);

        // With no custom entries, caches are not declared up front and are created on first use
        // with the default five-minute settings.
        if (customCache != null && !customCache.isEmpty()){

        	Map<String, RedisCacheConfiguration> customCaches = new HashMap<>(customCache.size());

        	customCache.entrySet().forEach(entry -> {
	            // entryTtl returns a new configuration and leaves defaultCacheConfig at five
	            // minutes. For example, {'ticket':60} makes entries in the ticket cache expire
	            // after 60 seconds.
	            customCaches.put(entry.getKey(), defaultCacheConfig.entryTtl(Duration.ofSeconds(entry.getValue())));
	        });
            // initialCacheNames assigns the default configuration to each name, and
            // withInitialCacheConfigurations then replaces it with the custom TTL. Reversing the
            // two calls would reset every custom cache to five minutes.
            builder.initialCacheNames(customCaches.keySet()).withInitialCacheConfigurations(customCaches);
        }
        return builder.build();
    }

    @Bean
    public CacheErrorHandler errorHandler(){
        //当使用缓存时，出现异常，着打印日志，表示使用缓存失败，但是程序业务流程不会终断
        CacheErrorHandler cacheErrorHandler =new CacheErrorHandler() {
            @Override
            public void handleCacheGetError(RuntimeException e, Cache cache, Object key) {
            	// Only the exception message is logged, not the stack trace. Because the handler
            	// returns normally, a failed read is treated as a cache miss and the method runs.
            	logger.error("handleCacheGetError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCachePutError(RuntimeException e, Cache cache, Object key, Object value) {
            	// The method's result is still returned to the caller; it is just not stored in
            	// the cache.
            	logger.error("handleCachePutError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCacheEvictError(RuntimeException e, Cache cache, Object key) {
            	// A failed eviction leaves the old entry in Redis until its TTL expires, so reads
            	// may return stale data until then.
            	logger.error("handleCacheEvictError, cache:{}, key:{}, message:{}", cache.getName(), key, e.getMessage());
            }

            @Override
            public void handleCacheClearError(RuntimeException e, Cache cache) {
            	// As with eviction, entries survive a failed clear until each one's TTL runs out.
            	logger.error("handleCacheClearError, cache:{}, message:{}", cache.getName(), e.getMessage());
            }
        };

        return cacheErrorHandler;
    }
}
