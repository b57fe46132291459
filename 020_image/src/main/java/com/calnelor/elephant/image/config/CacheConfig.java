/*
 * Supplies Spring beans for two in-memory Guava caches that hold per-key tallies of recognition
 * status, plus a Redis template. On the first lookup of a key, each cache builds a map with zero
 * counts for key -1 and the NOT_REC, IN_REC and FINISH_REC codes. Entries drop out five minutes
 * after they are written, and also once more than 5000 keys are held.
 */
package com.calnelor.elephant.image.config;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class CacheConfig {

    private static final Logger log = LoggerFactory.getLogger(CacheConfig.class);

    @Bean
    public LoadingCache<Long, Map<Integer, Integer>> userRecCountCache() {
        // Expiry counts from a load or put, so changing counts inside the returned map does not
        // reset the five-minute clock; after expiry, the next get rebuilds an all-zero map.
        return CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(5000)
                .build(new CacheLoader<Long, Map<Integer, Integer>>() {
                    // Guava calls this only on a cache miss for this tenant id, and the tenant
                    // value is used just for logging.
                    public Map<Integer, Integer> load(Long tenant) {
                        log.debug("初始缓存:{}", tenant);
                        Map<Integer, Integer> count = new HashMap<>();
                        count.put(-1, 0);
                        count.put(RecStatusEnum.NOT_REC.getCode(), 0);
                        count.put(RecStatusEnum.IN_REC.getCode(), 0);
                        count.put(RecStatusEnum.FINISH_REC.getCode(), 0);
                        return count;
                    }
                });
    }

    @Bean
    public LoadingCache<String, Map<Integer, Integer>> billRecCountCache() {
        // Uses the same expiry, size limit and zero-seeded map as the tenant cache, but is keyed
        // by a string instead.
        return CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(5000)
                .build(new CacheLoader<String, Map<Integer, Integer>>() {
                    public Map<Integer, Integer> load(String billSrcType) {
                        log.debug("初始缓存:{}", billSrcType);
                        Map<Integer, Integer> count = new HashMap<>();
                        count.put(-1, 0);
                        count.put(RecStatusEnum.NOT_REC.getCode(), 0);
                        count.put(RecStatusEnum.IN_REC.getCode(), 0);
                        count.put(RecStatusEnum.FINISH_REC.getCode(), 0);
                        return count;
                    }
                });
    }

    @Bean("redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory)
            throws UnknownHostException {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);

        // (只需要对key进行序列化)
        StringRedisSerializer stringSerializer = new StringRedisSerializer();
        // Only keys and hash keys are written as plain strings; values and hash values keep the
        // template's default serializer.
        template.setKeySerializer(stringSerializer);
        template.setHashKeySerializer(stringSerializer);
        return template;
    }
}
