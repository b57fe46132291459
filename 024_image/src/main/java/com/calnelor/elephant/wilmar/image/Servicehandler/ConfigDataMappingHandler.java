/*
 * Handles create, update and delete commands for config data mapping records and passes each one
 * to CommonEntityServiceHandler. Only create adds a check: it converts the request body to a
 * ConfigDataMappingEntity and lets ConfigDataMappingService.canSave decide whether to continue.
 * All three methods clear the whole configDataMapping cache, so cached lookups are read again
 * after any change.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingEntity;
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
public class ConfigDataMappingHandler extends CommonEntityServiceHandler {

    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "configDataMapping", allEntries = true)
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Map<String, Object> params = cmd.getBody();
        ConfigDataMappingEntity entity = BeanUtils.convertObject(params, ConfigDataMappingEntity.class);
        // A false result returns the rejection message as a left value and never calls the parent
        // create, so nothing is written.
        if (configDataMappingService.canSave(entity)) {
            return super.singleCreate(cmd);
        }
        return Either.left("规则重复，无法创建");
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "configDataMapping", allEntries = true)
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDataMapping')")
    @CacheEvict(cacheNames = "configDataMapping", allEntries = true)
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return super.singleDelete(cmd);
    }
}
