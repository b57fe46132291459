/*
 * Builds the primary Redis-backed CacheManager. Every cache defaults to a five-minute TTL with
 * fastjson value serialization. Caches named in the customCache property get the same settings
 * with their own TTL in seconds, and they are created at startup.
 */
package com.calnelor.bigproject.openapi.config;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.RedisSerializationContext;

/**
 * redis缓存配置.
 *
 */
@Configuration
@EnableCaching
public class RedisCacheConfig {

    /**
     * Reads a SpEL map of cache name to TTL in seconds; with the property unset the map is empty.
     */
    @Value("#{${customCache:{:}}}")
    private Map<String, Long> customCache;

    /**
     * Primary so this manager wins over any other CacheManager bean, and bound to the
     * redisConnectionFactory bean by qualifier.
     */
    @Primary
    @Bean
    public CacheManager cacheManager(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory) {
        // Shared base for every cache; per-cache configurations below derive from it.
        RedisCacheConfiguration defaultCacheConfig =
                RedisCacheConfiguration.defaultCacheConfig()
                        .entryTtl(Duration.ofMinutes(5))
                        .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(new GenericFastJsonRedisSerializer()));


        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager
                .builder(connectionFactory)
                .cacheDefaults(defaultCacheConfig);

        // With the property unset the map is empty, so only the defaults apply and caches are
        // created on first use.
        if (customCache != null && !customCache.isEmpty()) {
            Map<String, RedisCacheConfiguration> customCaches = new HashMap<>(customCache.size());
            customCache.entrySet().forEach(entry -> {
                        // entryTtl returns a new RedisCacheConfiguration, so the default config
                        // stays at five minutes. Example: customCache={orders:60} makes orders
                        // expire after 60 seconds and every other cache after 300.
                        RedisCacheConfiguration configuration = customCaches.put(entry.getKey(),
                                defaultCacheConfig.entryTtl(Duration.ofSeconds(entry.getValue())));
                    }
            );
            // Registering the names creates these caches when the manager is built, each with its
            // own TTL configuration.
            builder.initialCacheNames(customCaches.keySet())
                    .withInitialCacheConfigurations(customCaches);
        }
        return builder.build();
    }

}
