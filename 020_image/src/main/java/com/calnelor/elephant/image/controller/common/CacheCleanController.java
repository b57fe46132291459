/*
 * Exposes HTTP endpoints that empty Spring-managed caches or delete raw Redis keys. Each named
 * endpoint has an empty body: its @CacheEvict annotation clears every entry of the listed caches
 * once the method returns normally. The /key endpoint instead goes straight to Redis through the
 * injected template.
 */
package com.calnelor.elephant.image.controller.common;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.controller.BaseController;

import java.util.Set;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cache/clean")
public class CacheCleanController extends BaseController {

    private final RedisTemplate redisTemplate;

    /**
     * The hit and miss caches for organisations are cleared as a pair, so neither keeps entries
     * for data that the other has dropped.
     */
    @CacheEvict(cacheNames = {"image:hitOrgCache", "image:missOrgCache"}, allEntries = true)
    @RequestMapping("/org")
    public CommonResponse cleanOrgCache() {
        return CommonResponse.ok("清理组织缓存成功");
    }

    @CacheEvict(cacheNames = {"image:userInfoHitCache", "image:userInfoMissCache"}, allEntries = true)
    @RequestMapping("/userInfo")
    public CommonResponse cleanUserInfoCache() {
        return CommonResponse.ok("清理用户信息缓存成功");
    }

    @CacheEvict(cacheNames = {"image:userIdsHitCache", "image:userIdsMissCache"}, allEntries = true)
    @RequestMapping("/userIds")
    public CommonResponse cleanUserIdsCache() {
        return CommonResponse.ok("清理用户id缓存成功");
    }

    @CacheEvict(cacheNames = {"image:blackCache"}, allEntries = true)
    @RequestMapping("/black")
    public CommonResponse cleanBlackCache() {
        return CommonResponse.ok("清理黑名单缓存成功");
    }

    @CacheEvict(cacheNames = {"image:supplierDataCache"}, allEntries = true)
    @RequestMapping("/supplierData")
    public CommonResponse cleanSupplierDataCache() {
        return CommonResponse.ok("清理供应商缓存成功");
    }

    @RequestMapping("/key/{key}")
    public CommonResponse cleanKey(@PathVariable("key") String key) {
        // The path value is used as a Redis KEYS pattern, so "image:*" matches every key starting
        // with "image:" and one call can delete many keys.
        Set<String> keys = redisTemplate.keys(key);
        // Keys are deleted only when something matched, and the reply reports the count and the
        // key set; an empty match returns a failure that names the pattern as given.
        if (!keys.isEmpty()) {
            redisTemplate.delete(keys);
            return CommonResponse.ok(String.format("清理%s条缓存成功，缓存key：%s", keys.size(), keys));
        }
        return CommonResponse.failed(String.format("%s缓存不存在", key));
    }

    public CacheCleanController(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
