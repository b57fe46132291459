/*
 * Handles single query, create, update and condition search for requests whose metadata code is
 * 'checkSystemConfig' by delegating to the common entity handler. Create and update first check
 * the body's "settings" string and return a Left error message if it looks like JSON but does not
 * parse. They also clear the whole imagev2:checkSystemConfig cache, so cached reads are rebuilt
 * after a write.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.sdk.core.cmd.ConditionSearchCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleCreateCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleQueryCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Component;

@Component
public class CheckSystemConfigHandler extends CommonEntityServiceHandler {

    /**
     * Passes straight through to the parent query, limited by the dispatcher condition to the
     * checkSystemConfig code.
     */
    @Override
    @MainTenant
    @QueryHandler(condition =  ("msg.getMetaData().get('code').equals('checkSystemConfig')"))
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return super.singleQuery(cmd);
    }

    /**
     * Spring evicts after a normal return, so the cache is cleared even when validation returns a
     * Left.
     */
    @Override
    @MainTenant
    @QueryHandler(condition =  ("msg.getMetaData().get('code').equals('checkSystemConfig')"))
    @CacheEvict(cacheNames = "imagev2:checkSystemConfig", allEntries = true)
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        String settings = MapUtils.getString(cmd.getBody(), "settings");
        // Only text starting with '[' or '{' is parsed: null or "abc" goes through unchecked,
        // while "{a:1" fails and returns Left.
        if (StringUtils.startsWithAny(settings, "[", "{")) {
            if (!JsonUtil.isValid(settings)) {
                return Either.left("配置json数据格式不对");
            }
        }
        return super.singleCreate(cmd);
    }

    @Override
    @MainTenant
    @QueryHandler(condition =  ("msg.getMetaData().get('code').equals('checkSystemConfig')"))
    @CacheEvict(cacheNames = "imagev2:checkSystemConfig", allEntries = true)
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        String settings = MapUtils.getString(cmd.getBody(), "settings");
        // Same settings check as create, so updates cannot store malformed JSON either.
        if (StringUtils.startsWithAny(settings, "[", "{")) {
            if (!JsonUtil.isValid(settings)) {
                return Either.left("配置json数据格式不对");
            }
        }
        return super.singleUpdate(cmd);
    }

    /**
     * Search passes through without touching the cache.
     */
    @Override
    @MainTenant
    @QueryHandler(condition =  ("msg.getMetaData().get('code').equals('checkSystemConfig')"))
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return super.conditionSearch(cmd);
    }
}
