/*
 * Resolves per-tenant configuration settings and dictionary entries from an entity store, trying
 * the tenant's own enabled record first and falling back to the record flagged as default when the
 * tenant has none. Each lookup builds a ConditionQueryRequest with RequestBuilder, runs it through
 * one of the two injected store wrappers and converts the first returned row into a ConfigSettings
 * or ConfigDictionary. The string-returning dictionary lookups, selectDict and
 * selectDictByTenantCode, are the base for the typed overloads, which parse the stored dict value
 * as JSON with fastjson. selectDictByDictCode instead gathers every enabled record for one code
 * into a map keyed by tenant.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ConfigDictionary;
import com.calnelor.imagesaas.entity.ConfigSettings;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 配置服务
 **/
@Service("newConfigService")
public class ConfigServiceImpl implements ConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigServiceImpl.class);

    /**
     * Serves the settings lookup and most dictionary lookups; its Either holds, on the right, a
     * tuple of the match count and the raw rows as field maps.
     */
    private final EntityServiceWrapper entityService;

    /**
     * Used only by selectDictionaryWithoutEnable, where it maps rows straight to ConfigDictionary
     * instead of going through fromOQSMap.
     */
    private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacade;

    /**
     * Loads the settings entity class by its meta code on every call and unwraps the result with
     * get() without a presence check.
     */
    private IEntityClass settingsClass() {
        return entityService.loadByCode(EntityMeta.ConfigSettings.code()).get();
    }

    /**
     * Same as settingsClass but for the dictionary entity; each query below calls it again rather
     * than holding the class.
     */
    private IEntityClass dictClass() {
        return entityService.loadByCode(EntityMeta.ConfigDictionary.code()).get();
    }

    /**
     * 查询基础配置
     *
     * @param tenantId
     * @return
     */
    @MainTenant
    @Override
    public ConfigSettings selectSettings(Long tenantId) {

        // First step matches only the caller's tenant id and enabled records, where enabled means
        // the YesNo._1 code.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigSettings.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ConfigSettings.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        // either.get() is read without an isRight check, so a Left from the store throws
        // NoSuchElementException from vavr instead of reaching the default fallback.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(settingsClass(), request);

        // 先查询租户是否有配置，没有则返回默认的
        if (either.get()._1 > 0) {
            // When several rows match, only row 0 is used. For example, a count of 2 returns the
            // first map, in whatever order the store gives it.
            return ConfigSettings.fromOQSMap(either.get()._2.get(0));
        }

        // The fallback drops the tenant condition and looks for an enabled record marked
        // IS_DEFAULT, so one default row serves every tenant that has no row of its own.
        request = new RequestBuilder()
                .field(EntityMeta.ConfigSettings.IS_DEFAULT.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.ConfigSettings.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        either = entityService.findByCondition(settingsClass(), request);
        if (either.get()._1 > 0) {
            return ConfigSettings.fromOQSMap(either.get()._2.get(0));
        }

        // Reached only when neither query matches. The interface's cache rule skips null results,
        // so this outcome is queried again on the next call.
        return null;
    }

    @MainTenant
    @Override
    public ConfigDictionary selectDictionaryWithoutEnable(Long tenantId, String dictCode) {
        // Unlike selectDictionary, neither query here filters on ENABLE, so a disabled tenant or
        // default record can be returned.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .build();
        String code = EntityMeta.ConfigDictionary.code();
        IEntityClass iEntityClass = ultramanDataStoreFacade.load(code);
        List<ConfigDictionary> configDictionaries = ultramanDataStoreFacade.findByCondition(iEntityClass, ConfigDictionary.class, request);
        // 先查询租户是否有配置，没有则返回默认的
        if (CollectionUtils.isNotEmpty(configDictionaries)) {
            return configDictionaries.get(0);
        }

        request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.IS_DEFAULT.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .build();
        // The entity class is loaded again through the facade instead of reusing iEntityClass from
        // the first step.
        configDictionaries = ultramanDataStoreFacade.findByCondition(ultramanDataStoreFacade.load(code), ConfigDictionary.class, request);
        if (CollectionUtils.isNotEmpty(configDictionaries)) {
            return configDictionaries.get(0);
        }
        // Null when the tenant has no record for dictCode and no default record exists for it,
        // whatever their enable flag.
        return null;
    }

    /**
     * 查询字典数据
     *
     * @param tenantId
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public ConfigDictionary selectDictionary(Long tenantId, String dictCode) {

        // Tenant, code and enabled must all match; a disabled tenant record is skipped and lookup
        // moves on to the default.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(dictClass(), request);

        // 先查询租户是否有配置，没有则返回默认的
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0));
        }

        // The default fallback must also be enabled, so a disabled default makes the method return
        // null.
        request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.IS_DEFAULT.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        either = entityService.findByCondition(dictClass(), request);
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0));
        }

        return null;
    }

    /**
     * 查询字典内容
     *
     * @param tenantId
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public String selectDict(Long tenantId, String dictCode) {

        // Same two-step tenant-then-default search as selectDictionary, but only the dictValue
        // string is returned.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(dictClass(), request);

        // 先查询租户是否有配置，没有则返回默认的
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0)).getDictValue();
        }

        request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.IS_DEFAULT.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        either = entityService.findByCondition(dictClass(), request);
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0)).getDictValue();
        }

        return null;
    }

    /**
     * 查询字典内容
     *
     * @param tenantId
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public <T> List<T> selectDict(Long tenantId, String dictCode, Class<T> tClass) {
        // Calls selectDict directly on this instance, not through the bean reference. The stored
        // value is parsed as a JSON array of tClass; null is passed on when no record is found.
        return JSONObject.parseArray(selectDict(tenantId, dictCode), tClass);
    }

    /**
     * 查询字典内容
     *
     * @param tenantId
     * @param dictCode
     * @param tClass
     * @return
     */
    @MainTenant
    @Override
    public <T> T selectDictObj(Long tenantId, String dictCode, Class<T> tClass) {
        // A JSONObject target goes through the untyped parseObject, which already yields a
        // JSONObject; the unchecked cast holds because tClass is exactly JSONObject here.
        if (tClass == JSONObject.class) {
            return (T)JSON.parseObject(selectDict(tenantId, dictCode));
        }
        // Other targets are bound by fastjson to tClass, so the stored value must be a single JSON
        // object rather than an array.
        return JSON.parseObject(selectDict(tenantId, dictCode), tClass);
    }

    /**
     * 查询字典json内容, dict value必须为json数组结构
     *
     * @param tenantId
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public List<JSONObject> selectDictJSON(Long tenantId, String dictCode) {
        // The stored value must be a JSON array. For example, [{"w":1},{"w":2}] yields a list of
        // two JSONObjects.
        return JSONObject.parseArray(selectDict(tenantId, dictCode), JSONObject.class);
    }

    /**
     * 根据租户code查询字典内容
     *
     * @param tenantCode
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public String selectDictByTenantCode(String tenantCode, String dictCode) {
        // Only the first step differs from selectDict: it matches TENANT_CODE instead of the
        // tenant id. The fallback query is the same enabled-default search.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.TENANT_CODE.code(), ConditionOp.eq, tenantCode)
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(dictClass(), request);

        // 先查询租户是否有配置，没有则返回默认的
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0)).getDictValue();
        }

        request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.IS_DEFAULT.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        either = entityService.findByCondition(dictClass(), request);
        if (either.get()._1 > 0) {
            return ConfigDictionary.fromOQSMap(either.get()._2.get(0)).getDictValue();
        }

        return null;
    }

    /**
     * 根据租户code查询字典内容
     *
     * @param tenantCode
     * @param dictCode
     * @param tClass
     * @return
     */
    @MainTenant
    @Override
    public <T> List<T> selectDictByTenantCode(String tenantCode, String dictCode, Class<T> tClass) {
        // Parses the tenant-code lookup's string as a JSON array of tClass, calling the method on
        // this instance directly.
        return JSONObject.parseArray(selectDictByTenantCode(tenantCode, dictCode), tClass);
    }

    /**
     * 根据租户code查询字典json内容, dict value必须为json数组结构
     *
     * @param tenantCode
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public List<JSONObject> selectDictJSONByTenantCode(String tenantCode, String dictCode) {
        // As selectDictJSON, but the string comes from the tenant-code lookup, so its value must
        // also be a JSON array.
        return JSONObject.parseArray(selectDictByTenantCode(tenantCode, dictCode), JSONObject.class);
    }

    /**
     * 根据dict_code查询字典 返回租户id 与 dict_value的map
     *
     * @param dictCode
     * @return
     */
    @MainTenant
    @Override
    public Map<Long, String> selectDictByDictCode(String dictCode) {
        // Filled inside the lambda, which is why it is declared before the query and is
        // effectively final.
        Map<Long, String> resultMap = new HashMap<>();
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, dictCode)
                .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                .build();
        // No tenant condition: every enabled record with this code comes back, default rows
        // included.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(dictClass(), request);
        // 无租户的字典记录归到租户0
        if (either.get()._1 > 0) {
            // Rows that share a tenant overwrite each other in row order. For example, two rows
            // for tenant 5 with values a then b leave 5 mapped to b.
            either.get()._2.forEach(item -> {
                ConfigDictionary dictionary = ConfigDictionary.fromOQSMap(item);
                Long tenant = dictionary.getTenant();
                if(null == tenant){
                    // Rows without a tenant, such as a default record, are stored under key 0.
                    // Several such rows collapse to the last one.
                    tenant = 0L;
                }
                resultMap.put(tenant, dictionary.getDictValue());
            });
        }
        // With no matches an empty map is returned, never null, so the interface's null check
        // never excludes this result from caching.
        return resultMap;
    }

    /**
     * Both store wrappers are taken through the constructor, and no method checks them for null.
     */
    public ConfigServiceImpl(EntityServiceWrapper entityService, UltramanDataStoreFacadeWrapper ultramanDataStoreFacade) {
        this.entityService = entityService;
        this.ultramanDataStoreFacade = ultramanDataStoreFacade;
    }
}
