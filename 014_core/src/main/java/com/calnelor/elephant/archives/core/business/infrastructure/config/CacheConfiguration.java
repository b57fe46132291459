/*
 * Enables Spring caching with two managers. The primary one is a local Caffeine-based manager
 * built from the default and special cache settings. The second, named redissonCacheManager, is
 * backed by Redisson and stores values in Redis as Jackson JSON. Every key generator delegates to
 * CacheUtil.genKey. Two of them pass a null user, and keyGeneratorWithUserId passes the current
 * UserInfoHolder value so that keys can differ per user.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.AssistCaffeineCacheManager;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.CacheUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties.CacheSetting;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.annotation.Resource;

import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.lang.Nullable;

/**
 * redis、caffeine缓存配置
 */
@Configuration
@EnableConfigurationProperties(CacheSetting.class)
@EnableCaching
public class CacheConfiguration extends CachingConfigurerSupport {

    private static final Logger log = LoggerFactory.getLogger(CacheConfiguration.class);

    /**
     * 注入RedissonClient实例
     */
    @Resource
    private RedissonClient redissonClient;

    /**
     * 本地缓存
     */
    @Primary
    @Bean
    public CacheManager caffeineCacheManager(CacheSetting cacheSetting) {
        return new AssistCaffeineCacheManager()
                .def(cacheSetting.getDefaultCache())
                .specials(cacheSetting.getSpecialCache());
    }

    /**
     * Chosen by this name in cache annotations that want Redis. Per-cache Redis settings come from
     * CacheUtil.getRedisConfig.
     */
    @Bean("redissonCacheManager")
    public CacheManager redisCacheManager(CacheSetting cacheSetting) {
        return new RedissonSpringCacheManager(redissonClient, CacheUtil.getRedisConfig(cacheSetting.getRedisCache()), new JsonJacksonCodec());
    }

    /**
     * local key生成策略，默认
     */
    @Nullable
    @Override
    public KeyGenerator keyGenerator() {
        // Overrides CachingConfigurerSupport, so caches that name no key generator get the key
        // built without a user.
        return (target, method, params) -> CacheUtil.genKey(null, target, method, params);
    }

    /**
     * local key生成策略，默认
     */
    @Bean
    @Primary
    public KeyGenerator caffeineKeyGenerator() {
        // Builds the same key as keyGenerator, exposed as a primary bean so that injection by
        // KeyGenerator type resolves to it.
        return (target, method, params) -> CacheUtil.genKey(null, target, method, params);
    }

    /**
     * local key生成策略，先获取用户信息
     */
    @Bean("keyGeneratorWithUserId")
    public KeyGenerator keyGeneratorWithUserId() {
        // UserInfoHolder.get() is read on the calling thread when each key is built, so the key
        // follows the user bound to that thread.
        return (target, method, params) -> CacheUtil.genKey(UserInfoHolder.get(), target, method, params);
    }

}
