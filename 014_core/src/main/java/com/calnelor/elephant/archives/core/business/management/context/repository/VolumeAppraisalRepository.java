/*
 * Stores and queries volume appraisal applications and the relation rows that link an application
 * to volumes. Each method builds equality or IN conditions with RequestBuilder and passes them to
 * EntityServiceWrapper for either the VOLUME_APPRAISAL_APPLY or the VOLUME_APPRAISAL_RELATION
 * entity. Apply lookups return raw field maps, while relation lookups convert each row through
 * VolumeAppraisalRelation.fromOQSMap. The only shared state is the injected wrapper.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalRelationEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class VolumeAppraisalRepository {


    private static final Logger log = LoggerFactory.getLogger(VolumeAppraisalRepository.class);

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Matches on both tenant and id, so an id that belongs to another tenant does not match.
     */
    public Map<String, Object> findOneByApplyId(Long applyId, Long tenantId) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("id", ConditionOp.eq, applyId);

        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME_APPRAISAL_APPLY, builder.build());
    }

    /**
     * Adds an approval status filter to the tenant and id match. examineStatus must be non-null
     * here, because getCode is called on it without the null check the other lookups have.
     */
    public Map<String, Object> findOneByApplyId(Long applyId, Long tenantId, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("id", ConditionOp.eq, applyId)
                .field("approval_status", ConditionOp.eq, examineStatus.getCode());

        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME_APPRAISAL_APPLY, builder.build());
    }

    /**
     * Looks up by approval flow number alone, with no tenant condition. A null examineStatus drops
     * the status filter, so any status matches.
     */
    public Map<String, Object> findOneByApprovalFlowNo(String approvalFlowNo, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder()
                .field("approval_flow_no", ConditionOp.eq, approvalFlowNo);
        if(null != examineStatus) builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME_APPRAISAL_APPLY, builder.build());
    }

    /**
     * Same shape as the flow-number lookup, but keyed on approval_business_key. The status filter
     * is added only when examineStatus is non-null.
     */
    public Map<String, Object> findOneByBusinessKey(String businessKey, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder()
                .field("approval_business_key", ConditionOp.eq, businessKey);
        if(null != examineStatus) builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME_APPRAISAL_APPLY, builder.build());
    }

    /**
     * Batch form of the apply lookup: all ids go into one IN condition scoped to a single tenant.
     * A null status returns every matching apply whatever its approval status.
     */
    public List<Map<String, Object>> findByApplyIds(Collection<Long> applyIds, Long tenantId, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("id", ConditionOp.in, applyIds);
        if(null != examineStatus) builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME_APPRAISAL_APPLY, builder.build());
    }

    /**
     * Finds the relation rows for one apply, limited to the given volume ids. deleteRelations uses
     * this to pick the rows it removes.
     */
    public List<VolumeAppraisalRelation> findAppraisalRelation(Long applyId, List<Long> volumeIds) {
        RequestBuilder builder = new RequestBuilder()
                .field("apply_id", ConditionOp.eq, applyId)
                .field("volume_id", ConditionOp.in, volumeIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME_APPRAISAL_RELATION, builder.build(), VolumeAppraisalRelation::fromOQSMap);
    }

    /**
     * Returns the relation rows for any of the given applies, with no volume or tenant filter.
     */
    public List<VolumeAppraisalRelation> findAppraisalRelation(Collection<Long> applyIds) {
        RequestBuilder builder = new RequestBuilder()
                .field("apply_id", ConditionOp.in, applyIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME_APPRAISAL_RELATION, builder.build(), VolumeAppraisalRelation::fromOQSMap);
    }

    /**
     * Counts rows with the same IN condition as the single-argument findAppraisalRelation, without
     * loading them.
     */
    public Integer countAppraisalRelation(Collection<Long> applyIds) {
        RequestBuilder builder = new RequestBuilder()
                .field("apply_id", ConditionOp.in, applyIds);
        return entityServiceWrapper.countByEntityEnum(EntityEnum.VOLUME_APPRAISAL_RELATION, builder.build());
    }

    /**
     * Converts the entity to a field map and creates the row. Returns true whenever create returns
     * without throwing.
     */
    public boolean insertSelective(VolumeAppraisalRelationEntity relation) {
        entityServiceWrapper.create(EntityEnum.VOLUME_APPRAISAL_RELATION, CommonTools.toUltraManMap(relation));
        return true;
    }

    public boolean insertSelective(VolumeAppraisalApply appraisalApply) {
        entityServiceWrapper.create(EntityEnum.VOLUME_APPRAISAL_APPLY, CommonTools.toUltraManMap(appraisalApply));
        return true;
    }

    /**
     * updateById yields either a failure or an affected-row count. getOrElseThrow turns the
     * failure into a runtime exception. A count below one means no row with that id changed and
     * raises ApplicationException carrying the id.
     */
    public boolean updateByPrimaryKey(VolumeAppraisalRelation relation) {
        if (entityServiceWrapper.updateById(EntityEnum.VOLUME_APPRAISAL_RELATION, relation.getId(), CommonTools.toUltraManMap(relation))
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + relation.getId());
        }
        return true;
    }

    /**
     * Mirrors the relation update for the apply entity, so a true result means at least one row
     * was updated.
     */
    public boolean updateByPrimaryKey(VolumeAppraisalApply appraisalApply) {
        if (entityServiceWrapper.updateById(EntityEnum.VOLUME_APPRAISAL_APPLY, appraisalApply.getId(), CommonTools.toUltraManMap(appraisalApply))
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + appraisalApply.getId());
        }
        return true;
    }

    /**
     * Works in two steps: it queries the matching relations, then calls deleteOne for each row id.
     * When nothing matches, it deletes nothing and still returns true.
     */
    public boolean deleteRelations(Long applyId, List<Long> volumeIds) {
        List<VolumeAppraisalRelation> appraisalRelations = findAppraisalRelation(applyId, volumeIds);
        if(CollectionUtils.isNotEmpty(appraisalRelations)) {
            appraisalRelations.forEach(r -> entityServiceWrapper.deleteOne(EntityEnum.VOLUME_APPRAISAL_RELATION, r.getId()));
        }
        return true;
    }

    /**
     * Removes only the apply row by its id and leaves its relation rows in place.
     */
    public boolean delete(Long applyId) {
        entityServiceWrapper.deleteOne(EntityEnum.VOLUME_APPRAISAL_APPLY, applyId);
        return true;
    }

    public VolumeAppraisalRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
