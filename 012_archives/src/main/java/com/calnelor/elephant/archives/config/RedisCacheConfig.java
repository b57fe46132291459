/*
 * Sets up Spring caching on Redis through one primary CacheManager built from the connection
 * factory named redisConnectionFactory. Every cache defaults to a five-minute TTL, with values
 * serialized by fastjson's generic serializer. Each cache listed in the customCache property is
 * created at startup with the same settings but its own TTL in seconds.
 */
package com.calnelor.elephant.archives.config;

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

@Configuration
@EnableCaching
public class RedisCacheConfig {

    /**
     * The SpEL expression reads customCache as an inline map of cache name to seconds and falls
     * back to the empty map literal when the property is absent; for example
     * customCache={'dict':600} gives the cache dict a ten-minute TTL.
     */
    @Value("#{${customCache:{:}}}")
    private Map<String, Long> customCache;

    /**
     * 配置CacheManager
     *
     */
    @Bean
    @Primary
    public CacheManager cacheManager(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory) {
        // 生成一个默认配置，通过config对象即可对缓存进行自定义配置
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig()
                // 设置过期时间为5分钟
                .entryTtl(Duration.ofMinutes(5))
                // 设置值的序列化机制
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(new GenericFastJsonRedisSerializer()));
        // 使用自定义的缓存配置初始化一个cacheManager
        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager.builder(connectionFactory).cacheDefaults(config);

        // 自定义redis缓存时间（秒）
        if (customCache != null && !customCache.isEmpty()) {
            Map<String, RedisCacheConfiguration> customCaches = new HashMap<>(customCache.size());
            customCache.entrySet().forEach(entry -> {
                // entryTtl returns a new configuration, so each named cache keeps the shared
                // serializer while the five-minute default stays unchanged; a value of 0 yields
                // Duration.ZERO, which Spring Data Redis treats as no expiry.
                RedisCacheConfiguration configuration = customCaches.put(entry.getKey(), config.entryTtl(Duration.ofSeconds(entry.getValue())));
            });
            // The names are passed as initial cache names, so these caches exist as soon as the
            // manager is built, and each is paired with its own TTL configuration.
            builder.initialCacheNames(customCaches.keySet()).withInitialCacheConfigurations(customCaches);
        }
        return builder.build();
    }

}
