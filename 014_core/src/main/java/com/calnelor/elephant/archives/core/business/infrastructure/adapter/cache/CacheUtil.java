/*
 * Static caching helpers. genKey builds a SHA-256 cache key from the target, method, optional user
 * and arguments. getRedisConfig turns Redis cache settings into per-name Redisson configs.
 * reloadConfig reacts to a config change by re-reading CacheSetting, re-applying it to the Redis
 * or Caffeine cache manager taken from the Spring context, and clearing their caches. The Caffeine
 * path depends on AssistCaffeineCacheManager's def and specials.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache;

import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties.CacheSetting;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.properties.RedisCacheInfo;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ReflectUtil;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.tordenor.web.utils.SpringContextUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.val;

import org.apache.commons.codec.digest.DigestUtils;
import org.redisson.spring.cache.CacheConfig;
import org.redisson.spring.cache.RedissonCache;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.util.CollectionUtils;

/**
 * 缓存工具类
 *
 */
public final  class CacheUtil {

    private final static Logger log = LoggerFactory.getLogger(CacheUtil.class);
    private CacheUtil() {
    }

    /**
     * 获取用户唯一key
     *
     * @param authorizedUser
     * @param target
     * @param method
     * @param params
     * @return
     */
    public static String genKey(IAuthorizedUser authorizedUser,
                                  Object target,
                                  Method method,
                                  Object... params) {
        String className = target.getClass().getName();
        StringBuilder sb = new StringBuilder();
        // The key text is the class name, the method name and "&". When a user is given, the user
        // id and "&" follow. Then each non-null argument adds its class name, "&", its JSON and
        // "&"; null arguments add nothing.
        sb.append(className).append(method.getName()).append("&");
        if (null != authorizedUser) {
            sb.append(authorizedUser.getId()).append("&");
        }
        for (Object obj : params) {
            if (obj != null) {
                sb.append(obj.getClass().getName()).append("&").append(JsonUtils.toJsonString(obj))
                        .append("&");
            }
        }
        // Hashing gives a fixed 64-character hex key however long the text is. For example, user 7
        // with one String argument produces text containing "&7&java.lang.String&" before that
        // argument's JSON.
        String key = DigestUtils.sha256Hex(sb.toString());
        if(null !=  authorizedUser){
            log.info("genKey className:{} userId:{} key:{}",className,authorizedUser.getId(),key);
        }
        return key;
    }

    /**
     * 通过配置获取Redisson的缓存配置
     *
     * @param cacheSettings
     * @return
     */
    public static Map<String, CacheConfig> getRedisConfig(List<RedisCacheInfo> cacheSettings) {
        Map<String, CacheConfig> config = Maps.newHashMap();
        // A null or empty list yields a single "default" entry with a 60000 ms TTL and a 30000 ms
        // max idle time. Otherwise each setting maps its key to its own TTL and max idle, and a
        // repeated key keeps the last setting.
        if (CollectionUtils.isEmpty(cacheSettings)) {
            config.put(CacheKeys.DEFAULT_REDIS, new CacheConfig(60000, 30000));
        } else {
            cacheSettings.forEach(setting ->
                    config.put(setting.getKey(),
                            new CacheConfig(setting.getTtl(), setting.getMaxIdleTime()))
            );
        }
        return config;
    }

    /**
     * 热更新远程配置刷新本地缓存
     *
     * @param cacheSelector
     * @param changeEvent
     */
    public static void reloadConfig(CacheSelector cacheSelector, ConfigChangeEvent changeEvent) {

        // Only a changed key starting with "cache.local." plus the selector's value, such as
        // "cache.local.redisCache" for REDIS, triggers a reload. One match is enough however many
        // keys changed.
        val optional = changeEvent.changedKeys().stream().filter(t -> t.startsWith("cache.local." + cacheSelector.getValue())).findFirst();
        optional.ifPresent(t -> {
            val cacheSetting = SpringContextUtil.getBean(CacheSetting.class);
            try {
                switch (cacheSelector) {
                    case REDIS:
                        Map<String, CacheConfig> config = CacheUtil.getRedisConfig(SpringContextUtil.getBean(CacheSetting.class).getRedisCache());
                        val cacheManager = SpringContextUtil.getBean(CacheKeys.CACHE_MANAGER_REDIS, RedissonSpringCacheManager.class);
                        // setConfig updates the manager's per-name map. Existing caches hold their
                        // own config field, so the loop below writes the new one into each of them
                        // by reflection.
                        cacheManager.setConfig(config);
                        // Cache names are copied into a list first so that the loop works on a
                        // snapshot.
                        Lists.newArrayList(cacheManager.getCacheNames()).forEach(name -> {
                            val redissonCache = (RedissonCache) cacheManager.getCache(name);
                            if (null != redissonCache) {
                                // A cache with no entry of its own takes the "default" config. If
                                // neither exists, its config is left as it was, but the cache is
                                // still cleared.
                                val newConfig = Optional.ofNullable(config.get(name)).orElse(config.get(CacheKeys.DEFAULT_REDIS));
                                if (null != newConfig) {
                                    ReflectUtil.setPropertyForce(redissonCache, "config", newConfig);
                                }
                                redissonCache.clear();
                            }
                        });
                        log.info("配置热更新 Redis缓存刷新成功");
                        break;
                    case Caffeine:
                        val assistCaffeineCacheManager = SpringContextUtil.getBean(AssistCaffeineCacheManager.class);
                        // Re-applies the default spec and, when the list is non-empty, the
                        // per-name specs, then clears every existing cache.
                        assistCaffeineCacheManager.def(cacheSetting.getDefaultCache()).specials(cacheSetting.getSpecialCache());

                        Lists.newArrayList(assistCaffeineCacheManager.getCacheNames()).forEach(name -> {
                            val caffeineCache = (CaffeineCache) assistCaffeineCacheManager.getCache(name);
                            if (null != caffeineCache) {
                                caffeineCache.clear();
                            }
                        });
                        log.info("配置热更新 Caffeine缓存刷新成功");
                        break;
                    default:
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so a bad setting does not escape to the
                // config-change caller.
                log.error("配置热更新 缓存:{}刷新失败", cacheSelector.getValue(), e);
            }
        });
    }
}
