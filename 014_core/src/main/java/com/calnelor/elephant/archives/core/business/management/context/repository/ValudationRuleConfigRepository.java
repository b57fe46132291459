/*
 * Saves, updates, deletes and lists validation rule configurations through EntityServiceWrapper.
 * Unlike the other repositories, it converts with the entity's own toOQSMap and fromOQSMap instead
 * of ToMapConverter. The two filtered lists split records on the IS_DEFAULT field: listByDefault
 * reads records with UniteYesNo._1 for a tenant, and listByTypeId reads those with UniteYesNo._0
 * for a type.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class ValudationRuleConfigRepository {
    private final EntityServiceWrapper entityServiceWrapper;


    /**
     * Adds the map from UCenterTokenUtils.getAddMap() on top of the entity fields and returns the
     * id produced by the create call. A failed create is rethrown as a runtime exception.
     */
    public Long save(ValudationRuleConfig valudationRuleConfig) {
        Map<String, Object> data = valudationRuleConfig.toOQSMap();
        data.putAll(UCenterTokenUtils.getAddMap());
        return entityServiceWrapper
            .create(EntityEnum.VALUDATION_RULE_CONFIG, data)
            .getOrElseThrow(ExceptionUtil::wrapRuntime);

    }

    /**
     * The id is checked before conversion, so a config without an id fails with
     * ApplicationException instead of reaching the store. An update count of zero also throws.
     */
    public void update(ValudationRuleConfig valudationRuleConfig) {
        Assert.notNull(valudationRuleConfig.getId(), () -> new ApplicationException("id为空！"));
        Map<String, Object> data = valudationRuleConfig.toOQSMap();
        data.putAll(UCenterTokenUtils.getUpdateMap());
        Integer update = entityServiceWrapper.updateById(EntityEnum.VALUDATION_RULE_CONFIG, valudationRuleConfig.getId(), data).getOrElseThrow(ExceptionUtil::wrapRuntime);
        if (update < 1) {
            throw new ApplicationException("更新失败！" + valudationRuleConfig.getId());
        }
    }

    /**
     * A delete count below one means no record with that id was found, and this raises
     * ApplicationException.
     */
    public void deleteById(Long Id) {
        Integer delete = entityServiceWrapper.deleteOne(EntityEnum.VALUDATION_RULE_CONFIG, Id);
        if (delete < 1) {
            throw new ApplicationException("删除失败！" + Id);
        }
    }

    public ValudationRuleConfig getById(Long Id) {
        Map<String, Object> map = entityServiceWrapper
                .findOne(EntityEnum.VALUDATION_RULE_CONFIG, Id)
                .getOrElseThrow(ExceptionUtil::wrapRuntime);

        return ValudationRuleConfig.fromOQSMap(map);
    }

    /**
     * Both conditions must hold, so a default rule that belongs to another tenant is not returned.
     * Each map found is turned into a ValudationRuleConfig by fromOQSMap.
     */
    public List<ValudationRuleConfig> listByDefault(Long tenantId) {
         ConditionQueryRequest queryRequest = new RequestBuilder()
            .field(EntityMeta.ValudationRuleConfig.IS_DEFAULT.code(), ConditionOp.eq, UniteYesNo._1.getCode())
            .field(EntityMeta.ValudationRuleConfig.TENANT_ID.code(), ConditionOp.eq, tenantId)
            .build();

        return entityServiceWrapper.findAllByCondition(EntityEnum.VALUDATION_RULE_CONFIG, queryRequest,
            ValudationRuleConfig::fromOQSMap);
    }

    /**
     * Only records whose IS_DEFAULT carries the _0 code are returned, so the records listed by
     * listByDefault never appear here.
     */
    public List<ValudationRuleConfig> listByTypeId(Long typeId) {
         ConditionQueryRequest queryRequest = new RequestBuilder()
            .field(EntityMeta.ValudationRuleConfig.IS_DEFAULT.code(), ConditionOp.eq, UniteYesNo._0.getCode())
            .field(EntityMeta.ValudationRuleConfig.TYPE_ID.code(), ConditionOp.eq, typeId)
            .build();

        return entityServiceWrapper.findAllByCondition(EntityEnum.VALUDATION_RULE_CONFIG, queryRequest,
            ValudationRuleConfig::fromOQSMap);
    }

    /**
     * An empty condition request applies no filter, so every stored rule config is loaded and
     * converted.
     */
    public List<ValudationRuleConfig> listAll() {
        return entityServiceWrapper.findAllByCondition(EntityEnum.VALUDATION_RULE_CONFIG,
            new RequestBuilder()
            .build(),
            ValudationRuleConfig::fromOQSMap);
    }

    public ValudationRuleConfigRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
