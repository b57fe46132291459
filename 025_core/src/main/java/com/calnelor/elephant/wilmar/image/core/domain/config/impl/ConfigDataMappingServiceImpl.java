/*
 * Reads and maintains data-mapping headers and their items through EntityServiceWrapper, loading
 * the entity class by code on each call. Each canSave overload counts rows that would clash with
 * the given entity. The lookup by tenant and document type tries the tenant's enabled rows first
 * and then the enabled default rows, and its non-null results sit in a Spring cache that
 * updateConfigDataMapping clears.
 */
package com.calnelor.elephant.wilmar.image.core.domain.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingItemEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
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

@Service
public class ConfigDataMappingServiceImpl implements ConfigDataMappingService, Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EntityServiceWrapper entityService;
    
    /**
     * Optional.get throws NoSuchElementException when no entity class has this code, so each
     * service call fails in that case.
     */
    private IEntityClass mappingClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDataMapping");
        return entityOpt.get();
    }

    private IEntityClass mappingItemClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDataMappingItem");
        return entityOpt.get();
    }

    @Override
    public boolean canSave(ConfigDataMappingEntity entity) {
        // Uniqueness is entity_code plus scope: a default entity clashes with any default row of
        // the same code whatever its tenant, otherwise only with rows of the same tenant.
        RequestBuilder builder = new RequestBuilder().field("entity_code", ConditionOp.eq, entity.getEntityCode());
        if (YesOrNoEnum.YES.getCode().equals(entity.getIsDefault())) {
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        } else {
            builder.field("tenant", ConditionOp.eq, entity.getTenant());
        }
        ConditionQueryRequest request = builder.build();
        int count = entityService.count(mappingClass(), request);
        // True only when the count is zero, so a record that already exists also counts against
        // itself.
        return count == 0;
    }

    @Override
    public boolean canSave(ConfigDataMappingItemEntity entity) {
        // Items are unique per pair of header id and meta_field.
        ConditionQueryRequest request = new RequestBuilder().field("config_data_mapping_id", ConditionOp.eq, entity.getConfigDataMappingId())
                .field("meta_field", ConditionOp.eq, entity.getMetaField()).build();
        int count = entityService.count(mappingItemClass(), request);
        return count == 0;
    }

    /**
     * Cache key joins the two arguments, e.g. tenant 12 and type INVOICE give "12:INVOICE"; null
     * results are not cached, so misses query again on every call.
     */
    @Override
    @Cacheable(cacheNames = "configDataMapping", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    public ConfigDataMappingEntity selectByTenantIdAndDocumentType(Long tenantId, String documentType) {
        // Fetches all of the tenant's enabled rows with no document-type condition; the type is
        // matched in memory below.
        ConditionQueryRequest request = new RequestBuilder().field("tenant", ConditionOp.eq, tenantId)
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode()).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(mappingClass(), request);
        // A failed tenant query returns null at once, without trying the default rows.
        if (either.isLeft()) {
            return null;
        }
        List<ConfigDataMappingEntity> entities = BeanUtils.convertObject(either.get()._2, ConfigDataMappingEntity.class);
        // documentType holds a comma-separated list matched element by element: "INV,REC" splits
        // to [INV, REC], so "REC" matches and "RE" does not; spaces are kept, so "INV, REC" yields
        // " REC". The first match in returned order wins.
        ConfigDataMappingEntity entity =
                entities.stream().filter(obj -> Arrays.asList(obj.getDocumentType().split(",")).contains(documentType)).findFirst().orElse(null);
        if (ValidatorUtil.isNotEmpty(entity)) {
            return entity;
        }
        // Fallback to enabled default rows of any tenant, filtered by the same comma-list rule.
        request = new RequestBuilder().field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode()).build();
        either = entityService.findByCondition(mappingClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        entities = BeanUtils.convertObject(either.get()._2, ConfigDataMappingEntity.class);
        entity = entities.stream().filter(obj -> Arrays.asList(obj.getDocumentType().split(",")).contains(documentType)).findFirst().orElse(null);

        return entity;
    }

    /**
     * Keyed by header id; null and empty lists are not cached.
     */
    @Override
    @Cacheable(cacheNames = "configDataMappingItem", key = "#root.args[0]", unless = "#result == null || #result.size() == 0")
    public List<ConfigDataMappingItemEntity> selectConfigDataMappingItems(Long configDataMappingId) {
        ConditionQueryRequest request = new RequestBuilder().field("config_data_mapping_id", ConditionOp.eq, configDataMappingId)
                .build();
        // Either.get on a Left throws NoSuchElementException, so a failed query surfaces as an
        // exception here rather than an empty list.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(mappingItemClass(), request);

        return BeanUtils.convertObject(either.get()._2, ConfigDataMappingItemEntity.class);
    }

    /**
     * Clears every cached header lookup, since changing a row's tenant, enable flag or type list
     * can change which row any key resolves to.
     */
    @Override
    @CacheEvict(cacheNames = "configDataMapping", allEntries = true)
    public boolean updateConfigDataMapping(ConfigDataMappingEntity entity) {
        checkEmpty(entity, "数据映射不能为空");
        checkEmpty(entity.getId(), "数据映射ID不能为空");
        // The entity is sent whole as the update body, with the id read back from the converted
        // JSON; updateById's result is not inspected and the method returns true once the call
        // comes back.
        JSONObject obj = BeanUtils.convertJSON(entity);

        entityService.updateById(mappingClass(), obj.getLong("id"), obj);
        return true;
    }
}
