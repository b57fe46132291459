/*
 * Clears a named Caffeine cache held by this instance whenever a message naming it arrives on the
 * refreshCacheQueue Redis queue; the message content is the cache name.
 */
package com.calnelor.elephant.archives.core.business.use.context.listener;

import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.RedisQueueListener;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RefreshCacheListener {

    public static final String REFRESH_CACHE_QUEUE_NAME = "refreshCacheQueue";

    private final CacheManager assistCaffeineCacheManager;


    public RefreshCacheListener(CacheManager assistCaffeineCacheManager) {
        this.assistCaffeineCacheManager = assistCaffeineCacheManager;
    }

    @RedisQueueListener(topicName = REFRESH_CACHE_QUEUE_NAME, msgType = ParamData.class)
    public void refreshCacheQueue(ParamData paramData) {
        log.info("paramData listener: {}", JsonUtils.toJsonString(paramData));
        String key = paramData.getContent();
        // A blank or null name ends handling before any cache lookup.
        if (StringUtils.isBlank(key)) {
            return;
        }
        try {
            // A cache that is not a CaffeineCache raises ClassCastException, which is logged and
            // not rethrown like any other failure; an unknown name gives null and is skipped.
            CaffeineCache cache = (CaffeineCache) assistCaffeineCacheManager.getCache(key);
            if (null != cache) {
                cache.clear();
                log.info("Caffeine缓存刷新成功,name:{}", key);
            }
        } catch (Exception e) {
            log.error("Caffeine缓存刷新失败,name:" + key, e);
        }

    }
}
