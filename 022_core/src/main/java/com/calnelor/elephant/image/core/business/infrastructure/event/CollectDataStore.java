/*
 * Stores tracking-collector state in Redis for the DataStore contract: every key is namespaced
 * under the imagev2: prefix before reaching RedisUtils, maps expire after fourteen days, and
 * counters move by one through Redis increments.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.general.core.collect.DataStore;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

/**
 * 神策埋点数据的 Redis 存储
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CollectDataStore implements DataStore {

    private final RedisUtils redisUtils;

    /**
     * All five operations pass keys through here, so reads, writes and deletes hit the same
     * entries; e.g. key abc becomes imagev2:abc.
     */
    private String genKey(String key) {
        return "imagev2:" + key;
    }

    @Override
    public int setMap(String key, Map<String, Object> map) {
        String appKey = genKey(key);
        // 14 * 24 * 60 * 60 = 1,209,600, fourteen days counted in seconds.
        boolean ret = redisUtils.set(appKey,map,14 * 24 * 60 * 60L);
        log.info("神策业务监控埋点[实现方设置缓存{} {}]", appKey, map);
        // Turns the Redis boolean into the int the interface returns: 1 on success, 0 otherwise.
        return ret?1:0;
    }

    @Override
    public Map<String, Object> getMap(String key) {
        String appKey = genKey(key);
        Map<String, Object> values = (Map<String, Object>)redisUtils.get(appKey);
        log.info("神策业务监控埋点[实现方获取缓存{} {}]", appKey, values);
        return values;
    }

    @Override
    public void del(String... keys) {
        // Null or empty varargs return early, so no delete call is made without keys.
        if (ArrayUtils.isEmpty(keys)) {
            return;
        }
        String[] appKeys = new String[keys.length];
        int i = 0;
        for (String k : keys) {
            appKeys[i] = genKey(k);
            i++;
        }
        redisUtils.del(appKeys);
        log.info("神策业务监控埋点[实现方删除缓存{}]", appKeys);
    }

    @Override
    public long incrementAndGet(String key) {
        String appKey = genKey(key);
        return redisUtils.increment(appKey, 1L);
    }

    @Override
    public long decrementAndGet(String key) {
        String appKey = genKey(key);
        // Decrement reuses increment with a negative delta, so the counter can go below zero.
        return redisUtils.increment(appKey, -1L);
    }
}
