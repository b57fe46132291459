/*
 * Manages data mapping configurations and their field items, stored as the "configDataMapping" and
 * "configDataMappingItem" entity classes through EntityServiceWrapper. The canSave overloads count
 * existing rows to reject duplicates. selectByTenantIdAndDocumentType finds a tenant's enabled
 * configuration for a document type and falls back to an enabled global default.
 * selectConfigDataMappingItems lists the items of one configuration. Both lookups are cached, and
 * updateConfigDataMapping clears only the configuration cache, not the item cache.
 */
package com.calnelor.elephant.image.core.domain.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingEntity;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingItemEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * <p>
 * functional describe：数据映射配置实现
 * </p>
 */
@Service
public class ConfigDataMappingServiceImpl implements ConfigDataMappingService, Validator {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Entity class definitions are loaded on every call; Optional.get throws if the code is
     * unknown.
     */
    private IEntityClass mappingClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDataMapping");
        return entityOpt.get();
    }
    private IEntityClass mappingItemClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDataMappingItem");
        return entityOpt.get();
    }

    /**
     * 映射配置不能重复：
     * 全局配置按实体只能存在一个，否则按租户判断
     */
    @Override
    public boolean canSave(ConfigDataMappingEntity entity) {
        // entity_code is always matched. A default configuration clashes with any default for that
        // code whatever its tenant; any other configuration clashes with one of the same tenant.
        // Example: tenant 5 already has code X, so saving X for tenant 5 counts 1 and returns
        // false.
        RequestBuilder builder = new RequestBuilder().field("entity_code", ConditionOp.eq, entity.getEntityCode());
        if (YesOrNoEnum.YES.getCode().equals(entity.getIsDefault())) {
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        } else {
            builder.field("tenant", ConditionOp.eq, entity.getTenant());
        }
        ConditionQueryRequest request = builder.build();
        int count = entityService.count(mappingClass(), request);
        return count == 0;
    }

    /**
     * 字段映射配置不能重复
     */
    @Override
    public boolean canSave(ConfigDataMappingItemEntity entity) {
        // An item is a duplicate when another item under the same mapping id already maps the same
        // meta_field.
        ConditionQueryRequest request = new RequestBuilder()
                .field("config_data_mapping_id", ConditionOp.eq, entity.getConfigDataMappingId())
                .field("meta_field", ConditionOp.eq, entity.getMetaField())
                .build();
        int count = entityService.count(mappingItemClass(), request);
        return count == 0;
    }

    /**
     * The cache key joins both arguments, e.g. tenant 5 and type "INV" give "5:INV"; null results
     * are not cached, so a miss queries again next time.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configDataMapping",
            key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    public ConfigDataMappingEntity selectByTenantIdAndDocumentType(Long tenantId, String documentType) {
        // All of the tenant's enabled configurations are fetched; matching on document type
        // happens in memory below.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant", ConditionOp.eq, tenantId)
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(mappingClass(), request);
        // A failed tenant query returns null at once, without trying the default.
        if (either.isLeft()) {
            return null;
        }
        // documentType holds a comma-separated list matched element by element without trimming:
        // "A,B" matches "B" but "A, B" does not. The first match wins.
        List<ConfigDataMappingEntity> entities = BeanUtils.convertObject(either.get()._2, ConfigDataMappingEntity.class);
        ConfigDataMappingEntity entity = entities.stream().filter(obj ->
            Arrays.asList(obj.getDocumentType().split(","))
                    .contains(documentType)).findFirst().orElse(null);
        if (ValidatorUtil.isNotEmpty(entity)) {
            return entity;
        }

        // 租户未配置时取全局默认配置
        request = new RequestBuilder()
                .field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        either = entityService.findByCondition(mappingClass(), request);
        // The fallback takes enabled defaults from any tenant; a failed or empty result gives
        // null.
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        entities = BeanUtils.convertObject(either.get()._2, ConfigDataMappingEntity.class);
        entity = entities.stream().filter(obj ->
            Arrays.asList(obj.getDocumentType().split(","))
                    .contains(documentType)).findFirst().orElse(null);
        return entity;
    }

    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configDataMappingItem",
            key = "#root.args[0]", unless = "#result == null || #result.size() == 0")
    public List<ConfigDataMappingItemEntity> selectConfigDataMappingItems(Long configDataMappingId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("config_data_mapping_id", ConditionOp.eq, configDataMappingId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(mappingItemClass(), request);
        // Rows are converted straight to item entities; empty lists are not cached, per the unless
        // rule.
        return BeanUtils.convertObject(either.get()._2, ConfigDataMappingItemEntity.class);
    }

    @Override
    @MainTenant
    @CacheEvict(cacheNames = "image:configDataMapping", allEntries = true)
    public boolean updateConfigDataMapping(ConfigDataMappingEntity entity) {
        // The entity and its id go through checkEmpty with these messages before anything is
        // written.
        checkEmpty(entity, "数据映射不能为空");
        checkEmpty(entity.getId(), "数据映射ID不能为空");
        JSONObject obj = BeanUtils.convertJSON(entity);
        // The id is read back from the converted JSON, which is also sent as the update body; true
        // is returned once updateById returns.
        entityService.updateById(mappingClass(), obj.getLong("id"), obj);
        return true;
    }
}
