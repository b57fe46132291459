/*
 * Keeps one settings record per tenant in an entity store and uses a record flagged is_default as
 * the fallback. save either updates the tenant's existing record, or creates a new one by copying
 * the default record and laying the caller's non-null fields over it. select(Long, boolean) looks
 * up the tenant's record and, if none is found, an enabled default record. The single-key and
 * typed getters all read from select(Long). Each read is held in a Spring cache keyed on its
 * arguments, and a successful save evicts the tenant's row caches and clears the per-key caches.
 */
package com.calnelor.elephant.image.core.domain.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.ConfigSettings;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.ValidationException;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class ConfigSettingsServiceImpl implements ConfigSettingsService {

    /**
     * Every query, count, create and update in this class goes through this wrapper.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looks up the "configSettings" entity class again on each call. Optional.get throws
     * NoSuchElementException when the code does not resolve, so every public method fails in that
     * case.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configSettings");
        return entityOpt.get();
    }

    /**
     * Evicts the "select" entries for this tenant and clears the selectOne, selectDefault,
     * selectClass and selectClassDefault caches.
     */
    @Override
    @MainTenant
    @Caching(evict = {
            @CacheEvict(cacheNames = "image:configSettings:select", key = "#root.args[0]"),
            @CacheEvict(cacheNames = "image:configSettings:select", key = "#root.args[0]+':true'"),
            @CacheEvict(cacheNames = "image:configSettings:select", key = "#root.args[0]+':false'"),
            @CacheEvict(cacheNames = {"image:configSettings:selectOne", "image:configSettings:selectDefault",
                    "image:configSettings:selectClass", "image:configSettings:selectClassDefault"},
                    allEntries = true)
    })
    public void save(Long tenantId, ConfigSettings configSettings) {
        // At most one record is expected per tenant, and its presence picks the branch: update if
        // it exists, copy of the default if not.
        ConditionQueryRequest request = new RequestBuilder().field("tenant", ConditionOp.eq, tenantId).build();
        Map<String, Object> settings = entityService.findOneByCondition(entityClass(), request);
        if (MapUtils.isEmpty(settings)) {
            Map<String, Object> defSetting = entityService.findOneByCondition(entityClass(),
                    new RequestBuilder().field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode()).build());
            if (MapUtils.isEmpty(defSetting)) {
                // Throwing here means nothing is created. Spring's @CacheEvict runs after the
                // method by default and is skipped when the method throws, so the caches stay as
                // they were.
                throw new ValidationException("未找到有效的默认配置");
            }
            // Only non-null fields overwrite the default's values, so any field the caller left
            // unset keeps the default's value. For example, a default with {enable:1, x:"a"} and
            // input {x:"b", y:null} gives {enable:1, x:"b"}.
            entityService.toOqsMap(configSettings).forEach((k, v) -> {
                if (null != v) {
                    defSetting.put(k, v);
                }
            });
            // Binds the copy to the tenant and removes the default's id and is_default flag. The
            // new record then carries neither the default's identity nor its default marker.
            defSetting.put("tenant", tenantId);
            defSetting.remove("id");
            defSetting.remove("is_default");
            entityService.create(entityClass(), defSetting);
        } else {
            // Unlike the create path, the mapped values are passed on without filtering out nulls.
            Map<String, Object> values = entityService.toOqsMap(configSettings);
            // The target id comes from the stored record, not from the input; the input's id is
            // removed so it is not written as a field.
            Long id = MapUtils.getLong(settings, "id");
            values.remove("id");
            entityService.updateById(entityClass(), id, values);
        }
    }

    /**
     * Returns true only when no record matches. An empty tenantId checks whether a default record
     * exists; otherwise it checks for the tenant's own record. Unlike the other methods, tenantId
     * here is a String.
     */
    @Override
    public boolean canSave(String tenantId) {
        RequestBuilder builder = new RequestBuilder();
        if (ValidatorUtil.isEmpty(tenantId)) {
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        else {
            builder.field("tenant", ConditionOp.eq, tenantId);
        }
        ConditionQueryRequest request = builder.build();
        int count = entityService.count(entityClass(), request);
        return count == 0;
    }

    /**
     * 查询租户配置
     * @param tenantId
     * @return
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:select",
            key = "#root.args[0]",
            unless = "#result == null || #result.size() == 0")
    public JSONObject select(Long tenantId) {
        // Uses excludeDisabled=true, so only records with enable set to yes are considered.
        return this.select(tenantId, true);
    }

    /**
     * Shares the cache name with select(Long); the key includes excludeDisabled, so each value
     * gets its own entry per tenant. Empty results are not cached, so a missing row is looked up
     * again next time.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:select",
            key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null || #result.size() == 0")
    public JSONObject select(Long tenantId, boolean excludeDisabled) {
        boolean useDefault = false;
        // pageSize(1) limits the query to a single row, and the first row returned is used.
        RequestBuilder builder = new RequestBuilder().pageSize(1);
        if (excludeDisabled) {
            builder.field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        if (null != tenantId) {
            builder.field("tenant", ConditionOp.eq, tenantId);
        }
        else {
            // A null tenant queries the default record directly. useDefault then stops the second
            // default lookup further down from running.
            useDefault = true;
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), builder.build());
        // A Left result (the error side) is treated the same as an empty list and falls through to
        // the fallback.
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            return new JSONObject(either.get()._2.get(0));
        }

        if (useDefault) {
            return new JSONObject();
        }

        // The fallback always requires enable to be yes, even when excludeDisabled is false. For
        // example, select(7, false) with no row for tenant 7 returns the enabled default, or an
        // empty object if there is none.
        ConditionQueryRequest request = new RequestBuilder().field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .pageSize(1).build();

        either = entityService.findByCondition(entityClass(), request);
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            return new JSONObject(either.get()._2.get(0));
        }

        // An empty object is returned instead of null. The cache's unless condition skips empty
        // results, so a missing record is queried again on the next call.
        return new JSONObject();
    }

    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:selectOne",
            key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null || #result == ''")
    public String select(Long tenantId, String settingsCode) {
        // A key absent from the record gives null, and the cache's unless condition does not store
        // null or "".
        JSONObject obj = this.select(tenantId);
        return obj.getString(settingsCode);
    }

    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:selectDefault",
            key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]",
            unless = "#result == null || #result == ''")
    public String select(Long tenantId, String settingsCode, String defaultValue) {
        String value = this.select(tenantId, settingsCode);
        // Null and empty values both fall back to defaultValue. For example, a stored "" with
        // default "10" returns "10".
        return ValidatorUtil.isNotEmpty(value) ? value : defaultValue;
    }

    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:selectClass",
            key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]",
            unless = "#result == null")
    public <T> T select(Long tenantId, String settingsCode, Class<T> tClass) {
        JSONObject obj = this.select(tenantId);
        // fastjson converts the stored value to tClass and gives null when the key is absent.
        return obj.getObject(settingsCode, tClass);
    }

    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configSettings:selectClassDefault",
            key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]+':'+#root.args[3]",
            unless = "#result == null")
    public <T> T select(Long tenantId, String settingsCode, Class<T> tClass, T defaultValue) {
        T value = this.select(tenantId, settingsCode, tClass);
        // The typed value goes through the same emptiness check as the String variant before
        // defaultValue is used.
        return ValidatorUtil.isNotEmpty(value) ? value : defaultValue;
    }

}
