package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.calnelor.elephant.archives.core.business.infrastructure.port.CacheService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.use.context.listener.ParamData;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CacheServiceImpl implements CacheService {
    private static final Logger log = LoggerFactory.getLogger(CacheServiceImpl.class);

    private final RedisService redisService;

    @Override
    public void clearCache(String cacheKey) {
        log.info("发送刷新缓存，key:{}", cacheKey);
        // Publishes to "refreshCacheQueue" instead of evicting locally, so every subscriber can
        // refresh; the cache name travels as the content the listener reads.
        redisService.publish("refreshCacheQueue",
                new ParamData(cacheKey, null, null));
    }

}
