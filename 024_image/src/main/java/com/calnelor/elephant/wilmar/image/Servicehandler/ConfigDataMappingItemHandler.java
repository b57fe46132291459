/*
 * Handles create, update and delete commands for config data mapping item records and hands the
 * work to CommonEntityServiceHandler. Create first maps the body to a ConfigDataMappingItemEntity
 * and lets ConfigDataMappingService.canSave accept or reject it. Update and delete each clear
 * every entry of the configDataMappingItem cache after they return.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingItemEntity;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

@Service
public class ConfigDataMappingItemHandler extends CommonEntityServiceHandler {
    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Map<String, Object> params = cmd.getBody();
         // Copies the value under the key cdmMItem.id to config_data_mapping_id before conversion,
         // so the entity that canSave checks carries it in that field.
         params.put("config_data_mapping_id",params.get("cdmMItem.id"));
         ConfigDataMappingItemEntity entity = BeanUtils.convertObject(params, ConfigDataMappingItemEntity.class);
         // On rejection the left message is returned and the parent create is skipped, so no item
         // record is written.
         if (configDataMappingService.canSave(entity)) {
             return super.singleCreate(cmd);
         }
         return Either.left("条目重复，无法创建");
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @CacheEvict(cacheNames = "configDataMappingItem", allEntries = true)
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMappingItem')")
    @CacheEvict(cacheNames = "configDataMappingItem", allEntries = true)
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return super.singleDelete(cmd);
    }
}
