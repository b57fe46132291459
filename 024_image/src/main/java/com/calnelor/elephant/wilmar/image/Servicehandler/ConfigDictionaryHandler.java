/*
 * Handles create, update and delete commands for config dictionary records and writes an operation
 * log entry through DataOperateLogService with each one. Create converts the body to a
 * ConfigDictionaryEntity, asks ConfigDictionaryService.canSave, logs the insert and then
 * delegates. Update and delete first read the stored record by id so the log can hold its state
 * before the change. Their logging sits in try blocks, so a logging failure only reaches the
 * logger and the change still goes to the parent handler.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDictionaryEntity;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class ConfigDictionaryHandler extends CommonEntityServiceHandler {

    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private DataOperateLogService operateLogService;


    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The three evictions clear every entry of the select, selectItems and selectItem dictionary
     * caches after the call returns, including when create returns a left.
     */
    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configDictionary:select", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItems", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItem", allEntries = true),
    })
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Map<String, Object> params = cmd.getBody();
        ConfigDictionaryEntity entity = BeanUtils.convertObject(params, ConfigDictionaryEntity.class);
        if (configDictionaryService.canSave(entity)) {
            //保存数据字典操作日志
            operateLogService.insertOperateLog(entity.getTenant(),entity.getDictDesc(),entity.getDictCode(),params.toString(), UserInfoHolder.get().getUsername());
            return super.singleCreate(cmd);
        }
        // A left result carries the rejection message; in this branch no log row is written and
        // the parent create is not called.
        return Either.left("配置重复，无法创建");
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configDictionary:select", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItems", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItem", allEntries = true),
    })
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        // The old state comes from the stored record looked up by cmd.getId() and the new state
        // from the request body. Both are turned into JSON strings for updateOperate, while
        // tenant, description and code in the log come from the body, not the stored row.
        try{
            //保存数据字典操作日志
            ConfigDictionaryEntity configDictionaryEntity = configDictionaryService.selectById(cmd.getId());
            JSONObject oldJson = BeanUtils.convertJSON(configDictionaryEntity);
            Map<String, Object> params = cmd.getBody();
            ConfigDictionaryEntity entity = BeanUtils.convertObject(params, ConfigDictionaryEntity.class);
            JSONObject newJson = BeanUtils.convertJSON(entity);
            operateLogService.updateOperate(entity.getTenant(),entity.getDictDesc(),entity.getDictCode(),oldJson.toString(),newJson.toString(), UserInfoHolder.get().getUsername());
        }catch (Exception e){
            // Any exception in the lookup, conversion or log write is reduced to this message and
            // the update carries on.
            logger.error("更新数据字典日志异常...");
        }
        // Runs after the logging attempt whether it succeeded or not, and its Either becomes the
        // method's result.
        return super.singleUpdate(cmd);
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
    @Caching(evict = {
            @CacheEvict(cacheNames = "configDictionary:select", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItems", allEntries = true),
            @CacheEvict(cacheNames = "configDictionary:selectItem", allEntries = true),
    })
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        try{
            // The id is converted with Long.valueOf before the lookup. Every log field here comes
            // from the stored record, and only the old JSON is passed to deleteOperate.
            ConfigDictionaryEntity configDictionaryEntity = configDictionaryService.selectById(Long.valueOf(cmd.getId()));
            JSONObject oldJson = BeanUtils.convertJSON(configDictionaryEntity);
            operateLogService.deleteOperate(configDictionaryEntity.getTenant(),configDictionaryEntity.getDictDesc(),configDictionaryEntity.getDictCode(),oldJson.toString(),UserInfoHolder.get().getUsername());
        }catch (Exception e){
            logger.error("删除数据字典日志异常...");
        }

        return super.singleDelete(cmd);
    }
}
