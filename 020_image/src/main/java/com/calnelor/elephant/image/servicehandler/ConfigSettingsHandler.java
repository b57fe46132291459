/*
 * Routes configSettings commands to the shared entity handler. Create first asks
 * ConfigSettingsService.canSave whether the tenant named in the body may get a new settings row,
 * and returns a left message otherwise. Update and delete pass straight to the base handler. All
 * three write methods clear every entry of the six configSettings caches, so later selects reload
 * from storage. Query and condition search only delegate.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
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
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class ConfigSettingsHandler extends CommonEntityServiceHandler {
	
	/**
	 * Used only for the per-tenant duplicate check in singleCreate.
	 */
	@Autowired
	private ConfigSettingsService configSettingsService;
	
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
		return super.singleQuery(cmd);
	}
	
	/**
	 * Eviction runs after the method returns normally, which includes the left result of a refused
	 * create; a thrown exception leaves the caches untouched.
	 */
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
	@Caching(evict = {
			@CacheEvict(cacheNames = "image:configSettings:select", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectOne", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClass", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClassDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings", allEntries = true)
	})
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
		Map<String, Object> params = cmd.getBody();
		// tenantId stays null when the body has no tenant key, and canSave then receives that
		// null.
		String tenantId = null;
		if(params.containsKey("tenant")) {
			// String.valueOf turns any value into text: a number 42 becomes "42", and a key
			// present with a null value becomes the text "null" rather than null.
			tenantId = String.valueOf(params.get("tenant"));
		}
		// Only the tenant decides the check; no other field of the body is considered here.
		if(configSettingsService.canSave(tenantId)) {
			return super.singleCreate(cmd);
		} else {
			return Either.left("配置重复，无法创建");
		}
	}
	
	/**
	 * Update and delete add nothing beyond the routing condition and the cache eviction; the base
	 * handler does the write.
	 */
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
	@Caching(evict = {
			@CacheEvict(cacheNames = "image:configSettings:select", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectOne", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClass", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClassDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings", allEntries = true)
	})
	public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
		return super.singleUpdate(cmd);
	}
	
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
	@Caching(evict = {
			@CacheEvict(cacheNames = "image:configSettings:select", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectOne", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClass", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings:selectClassDefault", allEntries = true),
			@CacheEvict(cacheNames = "image:configSettings", allEntries = true)
	})
	public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
		return super.singleDelete(cmd);
	}
	
	@MainTenant
	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('configSettings')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
		return super.conditionSearch(cmd);
	}
}
