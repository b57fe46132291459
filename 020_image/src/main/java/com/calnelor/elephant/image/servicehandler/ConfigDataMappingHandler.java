/*
 * Routes query, create, update, delete and condition search for the 'configDataMapping' entity to
 * the shared handler under @MainTenant. Create first converts the request body to a
 * ConfigDataMappingEntity and asks ConfigDataMappingService.canSave, and the record is written
 * only when that passes. Each write clears the "image:configDataMapping" cache.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingEntity;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

@Service
public class ConfigDataMappingHandler extends CommonEntityServiceHandler {

    /**
     * Field-injected service that judges whether a new mapping rule may be saved.
     */
    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @Override
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return super.singleQuery(cmd);
    }

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "image:configDataMapping", allEntries = true)
    @Override
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        // The body is converted as it stands, and the same unchanged cmd is then passed to the
        // base create.
        Map<String, Object> params = cmd.getBody();
        ConfigDataMappingEntity entity = BeanUtils.convertObject(params, ConfigDataMappingEntity.class);

        // When canSave is false, a Left with a duplicate-rule message is returned and nothing is
        // written. Because that is a return and not an exception, @CacheEvict still clears the
        // cache.
        if (this.configDataMappingService.canSave(entity)) {
            return super.singleCreate(cmd);
        }
        return Either.left("规则重复，无法创建");

    }

    /**
     * Update and delete clear the whole "image:configDataMapping" cache, as create does, so a new
     * rule appears in the next read.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "image:configDataMapping", allEntries = true)
    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    /**
     * Delete passes through unchanged, and the whole-cache eviction runs after it returns.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "image:configDataMapping", allEntries = true)
    @Override
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return super.singleDelete(cmd);
    }

    /**
     * Search carries no cache annotation here, so it neither reads nor clears the cache.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return super.conditionSearch(cmd);
    }
}
