/*
 * Reads and checks per-tenant settings stored as configSettings entities through
 * EntityServiceWrapper. The one-argument select fetches one enabled row for the tenant, falls back
 * to the enabled default row, and returns it as a JSONObject, which is empty when neither exists.
 * The other select overloads each read a single key from that object, optionally converting it or
 * substituting a default. canSave reports whether no row exists yet for a tenant, or for the
 * default when no tenant is given. Each select overload has its own Spring cache region.
 */
package com.calnelor.elephant.wilmar.image.core.domain.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * 公司配置
 */
@Service
public class ConfigSettingsServiceImpl implements ConfigSettingsService {
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * The entity class is resolved again on every query, and Optional.get throws
     * NoSuchElementException if no class has code configSettings, so every method here fails the
     * same way in that case.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configSettings");
        return entityOpt.get();
    }

    @Override
    public boolean canSave(String tenantId) {
        RequestBuilder builder = new RequestBuilder();
        // A null or empty tenant means the caller is saving the default row, so the check counts
        // rows flagged is_default instead of rows for a tenant.
        if (ValidatorUtil.isEmpty(tenantId)) {
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        } else {
            builder.field("tenant", ConditionOp.eq, tenantId);
        }

        ConditionQueryRequest request = builder.build();
        int count = entityService.count(entityClass(), request);
        // This is true only when no matching row exists, whatever its enable flag, which lets
        // callers keep to one row per tenant and one default row.
        return count == 0;
    }

    /**
     * Empty results are not cached, so a tenant with no settings is queried again next time
     * instead of having an empty object pinned under its id.
     */
    @Override
    @Cacheable(cacheNames = "configSettings:select",
            key="#root.args[0]",
            unless="#result == null || #result.size() == 0")
    public JSONObject select(Long tenantId) {
        // select by tenant id
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant", ConditionOp.eq, tenantId)
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .pageSize(1)
                .build();

        // The Left side carries a String; on Left, or on an empty row list, the method drops
        // through to the default lookup rather than failing.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            // Because pageSize(1) is set, only the first row the query returns is used.
            return new JSONObject(either.get()._2.get(0));
        }

        // select by default
        request = new RequestBuilder()
                .field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .pageSize(1)
                .build();

        either = entityService.findByCondition(entityClass(), request);
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            return new JSONObject(either.get()._2.get(0));
        }

        // The result is never null, because the overloads below call getString and getObject on it
        // without a null check.
        return new JSONObject();
    }

    /**
     * The cache key joins tenant and code, so tenant 5 with code mode gives 5:mode; null or empty
     * values are not cached.
     */
    @Cacheable(cacheNames = "configSettings:selectOne",
            key="#root.args[0]+':'+#root.args[1]",
            unless="#result == null || #result == ''")
    @Override
    public String select(Long tenantId, String settingsCode) {
        // This call is made on this instance, so with Spring's proxy-based caching it does not go
        // through the configSettings:select cache and queries again.
        JSONObject obj = select(tenantId);
        return obj.getString(settingsCode);
    }

    @Cacheable(cacheNames = "configSettings:selectDefault",
            key="#root.args[0]+':'+#root.args[1]+':'+#root.args[2]",
            unless="#result == null || #result == ''")
    @Override
    public String select(Long tenantId, String settingsCode, String defaultValue) {
        // An empty value yields the default. Since the default is part of the cache key, the same
        // code with different defaults is cached separately.
        String value = select(tenantId, settingsCode);
        return ValidatorUtil.isNotEmpty(value)? value : defaultValue;
    }

    @Cacheable(cacheNames = "configSettings:selectClass",
            key="#root.args[0]+':'+#root.args[1]+':'+#root.args[2]",
            unless="#result == null")
    @Override
    public <T> T select(Long tenantId, String settingsCode, Class<T> tClass) {
        // fastjson converts the stored value to tClass; a missing key gives null, which is not
        // cached.
        JSONObject obj = select(tenantId);
        return obj.getObject(settingsCode, tClass);
    }

    @Cacheable(cacheNames = "configSettings:selectClassDefault",
            key="#root.args[0]+':'+#root.args[1]+':'+#root.args[2]+':'+#root.args[3]",
            unless="#result == null")
    @Override
    public <T> T select(Long tenantId, String settingsCode, Class<T> tClass, T defaultValue) {
        // defaultValue is returned whenever ValidatorUtil.isNotEmpty rejects the converted value.
        T value = select(tenantId, settingsCode, tClass);
        return ValidatorUtil.isNotEmpty(value)? value : defaultValue;
    }
}
