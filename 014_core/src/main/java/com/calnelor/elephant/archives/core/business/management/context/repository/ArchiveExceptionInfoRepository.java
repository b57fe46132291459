/*
 * Stores archive verification exception records under EntityEnum.ARCHIVE_EXCEPTION_INFO through
 * EntityServiceWrapper. save and update merge UCenterTokenUtils audit maps into the entity's OQS
 * map, and a Left from the wrapper becomes a runtime exception through hutool's
 * ExceptionUtil.wrapRuntime. update and deleteById also throw ApplicationException when the
 * wrapper reports zero affected records. Every query except getById matches only records whose
 * IS_CANCEL equals the UniteYesNo._0 code, keyed on entity id.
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
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * 档案归档 - 核验异常
 */
@Repository
@AllArgsConstructor
public class ArchiveExceptionInfoRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    public Long save(ArchiveExceptionInfo entity) {
        final Map<String, Object> map = entity.toOQSMap();
        map.putAll(UCenterTokenUtils.getAddMap());
        // The created id is stored on the passed entity, and the method returns it from there.
        entity.setId(entityServiceWrapper
                .create(EntityEnum.ARCHIVE_EXCEPTION_INFO, map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime));

        return entity.getId();
    }

    public void update(ArchiveExceptionInfo entity) {
        // The id must be set before anything is built; hutool's Assert throws the supplied
        // ApplicationException when it is null.
        Assert.notNull(entity.getId(), () -> new ApplicationException("id为空！"));

        final Map<String, Object> map = entity.toOQSMap();
        map.putAll(UCenterTokenUtils.getUpdateMap());
        final int effects = entityServiceWrapper.updateById(EntityEnum.ARCHIVE_EXCEPTION_INFO, entity.getId(), map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime);

        // A Right result that still reports zero affected records, such as an id that matches
        // nothing, is treated as a failure and names the id.
        if (effects < 1) {
            throw new ApplicationException("更新失败！" + entity.getId());
        }

    }

    public void deleteById(Long id) {
        // deleteOne returns a plain count here; 0 becomes an ApplicationException carrying the id.
        final int effects = entityServiceWrapper.deleteOne(EntityEnum.ARCHIVE_EXCEPTION_INFO, id);
        if (effects < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public ArchiveExceptionInfo getById(Long id) {
        // Uses the Either-returning findOne and applies no IS_CANCEL filter, so cancelled records
        // are returned too.
        return ArchiveExceptionInfo.fromOQSMap(entityServiceWrapper.findOne(EntityEnum.ARCHIVE_EXCEPTION_INFO, id)
                .getOrElseThrow(ExceptionUtil::wrapRuntime));
    }

    public List<ArchiveExceptionInfo> listByEntityId(Long entityId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ArchiveExceptionInfo.IS_CANCEL.code(), ConditionOp.eq, UniteYesNo._0.getCode())
                .field(EntityMeta.ArchiveExceptionInfo.ENTITY_ID.code(), ConditionOp.eq, entityId)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_EXCEPTION_INFO, queryRequest, ArchiveExceptionInfo::fromOQSMap);
    }

    /**
     * Same conditions as listByEntityId, but only the number of matches is returned.
     */
    public Integer countByEntityId(Long entityId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ArchiveExceptionInfo.IS_CANCEL.code(), ConditionOp.eq, UniteYesNo._0.getCode())
                .field(EntityMeta.ArchiveExceptionInfo.ENTITY_ID.code(), ConditionOp.eq, entityId)
                .build();
        return entityServiceWrapper.countByEntityEnum(EntityEnum.ARCHIVE_EXCEPTION_INFO, queryRequest );
    }

    public Map<Long, List<ArchiveExceptionInfo>> listByEntityIds(Set<Long> entityIds) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ArchiveExceptionInfo.IS_CANCEL.code(), ConditionOp.eq, UniteYesNo._0.getCode())
                .field(EntityMeta.ArchiveExceptionInfo.ENTITY_ID.code(), ConditionOp.in, entityIds)
                .build();
        // Groups by entity id, so ids without records are absent from the map rather than mapped
        // to empty lists; for example, entityIds {1, 2} with records only for 1 gives a map whose
        // only key is 1.
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_EXCEPTION_INFO, queryRequest, ArchiveExceptionInfo::fromOQSMap)
                .stream().collect(Collectors.groupingBy(ArchiveExceptionInfo::getEntityId));
    }

    /**
     * Looks up the single non-cancelled record for one entity and rule pair through
     * findOneByCondition.
     */
    public ArchiveExceptionInfo getByEidAndRid(Long entityId, Long ruleId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ArchiveExceptionInfo.IS_CANCEL.code(), ConditionOp.eq, UniteYesNo._0.getCode())
                .field(EntityMeta.ArchiveExceptionInfo.ENTITY_ID.code(), ConditionOp.eq, entityId)
                .field(EntityMeta.ArchiveExceptionInfo.RULE_ID.code(), ConditionOp.eq, ruleId)
                .build();
        return entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_EXCEPTION_INFO, queryRequest, ArchiveExceptionInfo::fromOQSMap);
    }
}
