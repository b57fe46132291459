/*
 * Routes configuration-dictionary commands (those whose message metadata code is configDictionary)
 * to the shared entity handler and adds work around the base calls. Create returns a left message
 * unless ConfigDictionaryService.canSave accepts the converted entity. Create, update and delete
 * each write an operate-log record through DataOperateLogService, with the current user's name.
 * All three write methods also clear every entry of each named dictionary cache, so cached selects
 * reload fresh data on their next read. Query and condition search pass straight through.
 */
package com.calnelor.elephant.image.servicehandler;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.image.core.repository.model.ConfigDictionaryEntity;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class ConfigDictionaryHandler extends CommonEntityServiceHandler {

	/**
	 * Supplies the duplicate check used before create and the by-id reads that capture the old row
	 * for the update and delete logs.
	 */
	@Autowired
	private ConfigDictionaryService configDictionaryService;

	/**
	 * Writes the audit records: insertOperateLog for create, updateOperate for update and
	 * deleteOperate for delete.
	 */
	@Autowired
	private DataOperateLogService operateLogService;


	/**
	 * Used only when writing the update or delete log fails.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Read paths add no logging or cache eviction; the override only attaches the routing
	 * condition and MainTenant to the base query.
	 */
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
		return super.singleQuery(cmd);
	}
	
	/**
	 * Spring runs these evictions after the method returns normally (beforeInvocation defaults to
	 * false), so they also fire when a duplicate create returns a left value. allEntries clears
	 * each cache whole rather than one key.
	 */
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
	@Caching(evict = {
		@CacheEvict(cacheNames = "image:configDictionary:select", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItems", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItem", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:json", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:T", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:map", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictObj:T", allEntries = true),
	})
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {

        // The raw body map is kept for the log text through params.toString(). A typed entity
        // built from the same map feeds the duplicate check and the log's tenant, description and
        // code.
        Map<String, Object> params = cmd.getBody();
        ConfigDictionaryEntity entity = BeanUtils.convertObject(params, ConfigDictionaryEntity.class);

		// The log entry is written before super.singleCreate runs, and only when canSave passes; a
		// rejected create writes no log.
		if (configDictionaryService.canSave(entity)) {
		    operateLogService.insertOperateLog(entity.getTenant(), entity.getDictDesc(),
                    entity.getDictCode(), params.toString(), UserInfoHolder.get().getUsername());
			return super.singleCreate(cmd);
		} else {
			// Duplicate case: this left message goes back to the caller and the base create never
			// runs.
			return Either.left("配置重复，无法创建");
		}
	}
	
	@MainTenant
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
	@Caching(evict = {
		@CacheEvict(cacheNames = "image:configDictionary:select", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItems", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItem", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:json", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:T", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:map", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictObj:T", allEntries = true),
	})
	@Override
	public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
	    // The old row is read before super.singleUpdate, so the log pairs its pre-change JSON with
	    // the incoming body as the new value.
	    try {
	    	ConfigDictionaryEntity entity = configDictionaryService.selectById(cmd.getId());
            JSONObject oldJson = BeanUtils.convertJSON(entity);
            operateLogService.updateOperate(entity.getTenant(), entity.getDictDesc(),
                    entity.getDictCode(), oldJson.toString(), JSONObject.toJSONString(cmd.getBody()), UserInfoHolder.get().getUsername());
        } catch (Exception e) {
            // Any exception from the lookup or the logging, such as no current user, is only
            // logged; the update below still runs.
            logger.error("更新数据字典日志异常...", e);
        }

		return super.singleUpdate(cmd);
	}
	
	/**
	 * This list clears the same caches as the update path, including image:configDictObj:T.
	 */
	@MainTenant
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
	@Caching(evict = {
		@CacheEvict(cacheNames = "image:configDictionary:select", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItems", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictionary:selectItem", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:json", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:T", allEntries = true),
		@CacheEvict(cacheNames = "image:configDict:map", allEntries = true),
		@CacheEvict(cacheNames = "image:configDictObj:T", allEntries = true),
	})
	@Override
	public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
	    // As in update, the row is read before deletion so its last state can be logged; any
	    // exception in this block is swallowed and the delete still proceeds.
	    try {
            ConfigDictionaryEntity configDictionaryEntity = configDictionaryService.selectById(Long.valueOf(cmd.getId()));
            JSONObject oldJson = BeanUtils.convertJSON(configDictionaryEntity);
            operateLogService.deleteOperate(configDictionaryEntity.getTenant(), configDictionaryEntity.getDictDesc(),
                    configDictionaryEntity.getDictCode(), oldJson.toString(), UserInfoHolder.get().getUsername());
        } catch (Exception e) {
            logger.error("删除数据字典日志异常...");
        }

        return super.singleDelete(cmd);
	}
	
	@MainTenant
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configDictionary')")
	@Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
		return super.conditionSearch(cmd);
	}
	
}
