/*
 * Handles create, update and delete commands for config settings records and passes the stored
 * change to CommonEntityServiceHandler. Create goes ahead only when ConfigSettingsService.canSave
 * accepts the tenant taken from the body. Each method clears all five configSettings caches
 * (select, selectOne, selectDefault, selectClass, selectClassDefault) once it returns.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class ConfigSettingsHandler extends CommonEntityServiceHandler {

    @Autowired
    private ConfigSettingsService configSettingsService;

    /**
     * The evictions run after the method returns, so a rejected create that returns a left result
     * still empties all five caches.
     */
    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configSettings:select", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectOne", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectDefault", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClass", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClassDefault", allEntries = true),
    })
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Map<String, Object> params = cmd.getBody();

        // tenantId stays null when the body has no tenant key, and in that case canSave receives
        // null.
        String tenantId = null;
        if (params.containsKey("tenant")) {
            // String.valueOf turns a tenant that is present but null into the text "null" rather
            // than null, and turns a numeric tenant into its digits, e.g. 42 becomes "42".
            tenantId = String.valueOf(params.get("tenant"));
        }

        // The check receives only the tenant id and not the converted body, so canSave's decision
        // cannot depend on any other field.
        if (configSettingsService.canSave(tenantId)) {
            return super.singleCreate(cmd);
        }
        return Either.left("配置重复，无法创建");
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configSettings:select", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectOne", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectDefault", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClass", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClassDefault", allEntries = true),
    })
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return super.singleUpdate(cmd);
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configSettings:select", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectOne", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectDefault", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClass", allEntries = true),
            @CacheEvict(cacheNames = "configSettings:selectClassDefault", allEntries = true),
    })
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return super.singleDelete(cmd);
    }
}
