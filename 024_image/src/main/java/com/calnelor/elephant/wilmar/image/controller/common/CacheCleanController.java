/*
 * Exposes HTTP endpoints under /cache/clean, each of which empties whole Spring caches. The
 * handler bodies only build a success message. The clearing is done by the @CacheEvict advice with
 * allEntries=true, so every entry in the listed caches is dropped, not just one key. The org,
 * userInfo and userIds endpoints each clear two caches, a hit and a miss cache, together.
 */
package com.calnelor.elephant.wilmar.image.controller.common;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.controller.BaseController;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 清除缓存
 */
@RestController
@RequestMapping("/cache/clean")
public class CacheCleanController extends BaseController {
    /**
     * 清除组织缓存
     *
     * @return
     */
    @CacheEvict(cacheNames = {"hitOrgCache", "missOrgCache"}, allEntries = true)
    @RequestMapping("/org")
    public CommonResponse cleanOrgCache() {
        // With the default beforeInvocation=false, the caches are evicted after this method
        // returns normally. Eviction only happens when the call passes through the Spring proxy,
        // as request dispatch does.
        return CommonResponse.ok("清理组织缓存成功");
    }

    /**
     * 清除用户信息缓存
     *
     * @return
     */
    @CacheEvict(cacheNames = {"userInfoHitCache", "userInfoMissCache"}, allEntries = true)
    @RequestMapping("/userInfo")
    public CommonResponse cleanUserInfoCache() {
        // Both user-info caches are cleared in one call, so neither is left holding entries the
        // other has lost.
        return CommonResponse.ok("清理用户信息缓存成功");
    }

    /**
     * 清除用户id缓存
     *
     * @return
     */
    @CacheEvict(cacheNames = {"userIdsHitCache", "userIdsMissCache"}, allEntries = true)
    @RequestMapping("/userIds")
    public CommonResponse cleanUserIdsCache() {
        return CommonResponse.ok("清理用户id缓存成功");
    }

    /**
     * 清除黑名单缓存
     *
     * @return
     */
    @CacheEvict(cacheNames = {"blackCache"}, allEntries = true)
    @RequestMapping("/black")
    public CommonResponse cleanBlackCache() {
        // This endpoint clears a single cache, unlike the paired endpoints above.
        return CommonResponse.ok("清理黑名单缓存成功");
    }

    /**
     * 清除供应商缓存
     *
     * @return
     */
    @CacheEvict(cacheNames = {"supplierDataCache"}, allEntries = true)
    @RequestMapping("/supplierData")
    public CommonResponse cleanSupplierDataCache() {
        return CommonResponse.ok("清理供应商缓存成功");
    }
}
