/*
 * Routes query, create, update, delete and condition search for the 'configDataMappingItem' entity
 * to the shared handler under @MainTenant. Create copies the parent mapping id into the body,
 * builds a ConfigDataMappingItemEntity and asks ConfigDataMappingService.canSave before writing.
 * Update and delete clear the "image:configDataMappingItem" cache.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingItemEntity;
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
public class ConfigDataMappingItemHandler extends CommonEntityServiceHandler {

    /**
     * Same service type the mapping handler uses; its canSave is called here with an item entity.
     */
    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @Override
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return super.singleQuery(cmd);
    }

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @Override
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Map<String, Object> params = cmd.getBody();
        // The body carries the parent id under "cdmMItem.id", and copying it to
        // "config_data_mapping_id" lets the converted entity hold it. For example, body
        // {"cdmMItem.id": 7} gains "config_data_mapping_id": 7. The write goes into the map from
        // getBody before cmd is passed to the base create.
        params.put("config_data_mapping_id", params.get("cdmMItem.id"));
        ConfigDataMappingItemEntity entity = BeanUtils.convertObject(params, ConfigDataMappingItemEntity.class);

        // When canSave is false, a Left with a duplicate-item message is returned and the write is
        // skipped.
        if (this.configDataMappingService.canSave(entity)) {
            return super.singleCreate(cmd);
        }
        return Either.left("条目重复，无法创建");

    }

    /**
     * Update and delete evict every entry of the item cache after they return, and a Left result
     * still counts as a return.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @CacheEvict(cacheNames = "image:configDataMappingItem", allEntries = true)
    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @CacheEvict(cacheNames = "image:configDataMappingItem", allEntries = true)
    @Override
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return super.singleDelete(cmd);
    }

    /**
     * Reads pass the command and result through unchanged.
     */
    @MainTenant
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return super.conditionSearch(cmd);
    }
}
