/*
 * Routes single query, create, update and condition search for the 'checkUserConfig' entity to the
 * shared entity handler under @MainTenant. It clears the "image:checkUserConfig" cache after each
 * create or update, so entries cached under that name are rebuilt.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Component;

@Component
public class CheckUserConfigHandler extends CommonEntityServiceHandler {

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkUserConfig')")
    @Override
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return super.singleQuery(cmd);
    }

    /**
     * allEntries = true drops every entry in the cache rather than a key built from cmd. Spring
     * evicts after the method returns, so a thrown exception skips the eviction, while a Left
     * result still clears the cache.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkUserConfig')")
    @CacheEvict(cacheNames = "image:checkUserConfig", allEntries = true)
    @Override
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return super.singleCreate(cmd);
    }

    /**
     * Update clears the same cache under the same rule as create.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkUserConfig')")
    @CacheEvict(cacheNames = "image:checkUserConfig", allEntries = true)
    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    /**
     * Reads, single or by condition, leave the cache untouched.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('checkUserConfig')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return super.conditionSearch(cmd);
    }
}
