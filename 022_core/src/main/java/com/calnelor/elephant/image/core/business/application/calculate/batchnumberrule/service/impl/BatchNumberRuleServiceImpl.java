/*
 * Creates, updates, deletes and looks up batch number rule records through EntityServiceWrapper,
 * resolving the entity class by the BatchNumberRule code on every call. Write methods turn the
 * wrapper's Either results into plain values, reporting failure as 0 or false and dropping the
 * error text. Lookups build a ConditionQueryRequest with RequestBuilder, read the total count from
 * _1 and the rows from _2, and convert the rows into BatchNumberRuleEntity with BeanUtils. Enable
 * and disable are single-field status updates routed through updateById.
 */
package com.calnelor.elephant.image.core.business.application.calculate.batchnumberrule.service.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.application.calculate.batchnumberrule.service.BatchNumberRuleService;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.UseStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
* 批次号规则服务实现类
*/
@Repository
public class BatchNumberRuleServiceImpl implements BatchNumberRuleService {
    /**
     * Set once by the constructor and used by every method.
     */
    private final EntityServiceWrapper entityService;

    /**
     * Metadata is loaded again on each call, and get() is applied to the result with no check.
     */
    private IEntityClass entityClass() {
        return entityService.loadByCode(EntityMeta.BatchNumberRule.code()).get();
    }

    @Override
    @MainTenant
    public Long insertBatchNumberRule(Map<String, Object> entityMap) {
        Either<String, Long> longEither = this.entityService.create(entityClass(), entityMap);
        // A Left carries an error string that is discarded; callers must treat 0L as "not
        // created".
        if (longEither.isLeft()) {
            return 0L;
        }
        return longEither.get();
    }

    @Override
    @MainTenant
    public boolean updateById(Long ruleId, Map<String, Object> entityMap) {
        // True only when the wrapper returns Right; the error text is lost.
        return this.entityService.updateById(entityClass(), ruleId, entityMap).isRight();
    }

    @Override
    @MainTenant
    public BatchNumberRuleEntity selectByName(String ruleName, Long tenant) {
        // Both rule name and tenant must match exactly, and page size 1 means only the first match
        // is returned even if several exist.
        ConditionQueryRequest request = new RequestBuilder().field(EntityMeta.BatchNumberRule.RULE_NAME.code(), ConditionOp.eq, ruleName).field(EntityMeta.BatchNumberRule.TENANT.code(), ConditionOp.eq, tenant).pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        // _1 is the match count; when it is above zero the first row is converted, otherwise the
        // method returns null.
        if (either.get()._1 > 0) {
            return BeanUtils.convertObject(either.get()._2.get(0), BatchNumberRuleEntity.class);
        }
        return null;
    }

    @Override
    @MainTenant
    public List<BatchNumberRuleEntity> likeByCode(String ruleCode) {
        // Matches the code with like and has no tenant filter, returning at most 10 rows; if 15
        // rules match, only 10 are converted.
        ConditionQueryRequest request = new RequestBuilder().field(EntityMeta.BatchNumberRule.RULE_CODE.code(), ConditionOp.like, ruleCode).pageSize(10).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.get()._1 > 0) {
            return BeanUtils.convertObject(either.get()._2, BatchNumberRuleEntity.class);
        }
        // Returns null rather than an empty list when nothing matches.
        return null;
    }

    @Override
    @MainTenant
    public BatchNumberRuleEntity selectByCode(String ruleCode, Long tenant) {
        // Same lookup as selectByName, but keyed on the rule code and tenant.
        ConditionQueryRequest request = new RequestBuilder().field(EntityMeta.BatchNumberRule.RULE_CODE.code(), ConditionOp.eq, ruleCode).field(EntityMeta.BatchNumberRule.TENANT.code(), ConditionOp.eq, tenant).pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.get()._1 > 0) {
            return BeanUtils.convertObject(either.get()._2.get(0), BatchNumberRuleEntity.class);
        }
        return null;
    }

    @Override
    @MainTenant
    public boolean enable(Long ruleId) {
        Map<String, Object> entityMap =new HashMap<>();
        // The map carries only the status field, set to the code of UseStatus._1.
        entityMap.put(EntityMeta.BatchNumberRule.STATUS.code(), UseStatus._1.getCode());
        return updateById(ruleId, entityMap);
    }

    @Override
    @MainTenant
    public boolean disable(Long ruleId) {
        Map<String, Object> entityMap =new HashMap<>();
        // Same as enable, but with the code of UseStatus._0.
        entityMap.put(EntityMeta.BatchNumberRule.STATUS.code(), UseStatus._0.getCode());
        return updateById(ruleId, entityMap);
    }

    @Override
    @MainTenant
    public Integer deleteById(Long ruleId) {
        Either<String, Integer> integerEither = entityService.deleteOne(entityClass(), ruleId);
        // A Left result becomes 0; otherwise the count from deleteOne is returned.
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    public BatchNumberRuleServiceImpl(EntityServiceWrapper entityService) {
        this.entityService = entityService;
    }

}
