/*
 * Saves and reads inventory check data in three entities (flows, processes and results) that share
 * a workflow number. Writes turn an entity into a map with ToMapConverter and merge audit fields
 * from UCenterTokenUtils: the add map on create and the update map on update. Reads turn maps back
 * into entity classes. Failures carried in the wrapper's Either are rethrown through
 * ExceptionUtil.wrapRuntime. Updates or deletes that affect fewer than one row raise
 * ApplicationException. The two list saves are annotated with @OqsTransactional.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.entity.InventoryFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryProcessEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryResultEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.dict.InventoryType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class InventoryRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    public Long createFlow(InventoryFlowEntity entity) {
        Map<String, Object> map = ToMapConverter.entity2map(entity);
        // putAll runs after the conversion, so audit keys overwrite any keys of the same name that
        // came from the entity.
        map.putAll(UCenterTokenUtils.getAddMap());
        // On success the id of the created flow is returned. On failure the Left is rethrown as a
        // runtime exception instead of returning null.
        return entityServiceWrapper.create(EntityEnum.INVENTORY_FLOW, map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime);
    }

    public void updateFlow(InventoryFlowEntity entity) {
        // An update needs the id to target the row. Without it the supplied ApplicationException
        // is thrown before any map is built.
        Assert.notNull(entity.getId(), () -> new ApplicationException("id为空！"));
        Map<String, Object> map = ToMapConverter.entity2map(entity);
        map.putAll(UCenterTokenUtils.getUpdateMap());
        // There are two failure paths: a service error is rethrown through wrapRuntime, and a
        // count below 1, meaning no row had this id, becomes an ApplicationException.
        if (entityServiceWrapper.updateById(EntityEnum.INVENTORY_FLOW, entity.getId(), map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + entity.getId());
        }
    }

    public void deleteFlowById(Long id) {
        if (entityServiceWrapper.deleteOne(EntityEnum.INVENTORY_FLOW, id) < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public InventoryFlowEntity queryFlowById(Long id) {
        // A failed or missing read throws instead of returning null; otherwise the raw map is
        // converted to the entity class.
        return ToMapConverter.map2entity(entityServiceWrapper.findOne(EntityEnum.INVENTORY_FLOW, id)
                .getOrElseThrow(ExceptionUtil::wrapRuntime), InventoryFlowEntity.class);
    }

    public InventoryFlowEntity queryFlowByFlowNo(String workflowNo) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryFlow.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo).build();
        // The lookup matches only the workflow number; the conversion gets whatever single map the
        // wrapper returns for that condition.
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.INVENTORY_FLOW, conditionQueryRequest),
                InventoryFlowEntity.class);
    }

    public Long saveProcess(InventoryProcessEntity entity) {
        Map<String, Object> map = ToMapConverter.entity2map(entity);
        map.putAll(UCenterTokenUtils.getAddMap());
        // This single-entity overload returns the new id. The list overload below returns nothing.
        return entityServiceWrapper.create(EntityEnum.INVENTORY_PROCESS, map).getOrElseThrow(ExceptionUtil::wrapRuntime);
    }

    @OqsTransactional
    public void saveProcess(List<InventoryProcessEntity> list) {
        List<Map<String, Object>> listMap = ToMapConverter.entity2map(list);
        // Each map gets its own getAddMap call before create. The first failing create throws and
        // ends the loop, so later maps are not written.
        listMap.forEach(processMap->{
            processMap.putAll(UCenterTokenUtils.getAddMap());
            entityServiceWrapper.create(EntityEnum.INVENTORY_PROCESS, processMap)
                    .getOrElseThrow(ExceptionUtil::wrapRuntime);
        });
    }

    public void deleteProcessById(Long id) {
        if (entityServiceWrapper.deleteOne(EntityEnum.INVENTORY_PROCESS, id) < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public List<InventoryProcessEntity> queryProcessByFlowNoAndType(String workflowNo, String type) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.InventoryProcess.TYPE.code(), ConditionOp.eq, type)
                .build();
        // Returns every process of the workflow that has the given type, in no specified order.
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.INVENTORY_PROCESS, conditionQueryRequest),
                InventoryProcessEntity.class);
    }

    public Integer processCountByFlow(String workflowNo, String type) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.InventoryProcess.TYPE.code(), ConditionOp.eq, type)
                .build();
        // Same conditions as queryProcessByFlowNoAndType, but the service counts the rows instead
        // of loading them.
        return entityServiceWrapper.countByEntityEnum(EntityEnum.INVENTORY_PROCESS, conditionQueryRequest);
    }

    public InventoryProcessEntity queryProcessByVolumeNo(String workflowNo, String volumeNo) {
        // The InventoryType._2 code is always added, so only process rows of that type are matched
        // for the volume number.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.InventoryProcess.VOLUME_NO.code(), ConditionOp.eq, volumeNo)
                .field(EntityMeta.InventoryProcess.TYPE.code(), ConditionOp.eq, InventoryType._2.getCode())
                .build();
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.INVENTORY_PROCESS, conditionQueryRequest),
                InventoryProcessEntity.class);
    }

    public List<InventoryProcessEntity> queryProcessByLocationId(String workflowNo, Long locationId) {
        // There is no type condition here, so the result holds processes of every type recorded at
        // this location for the workflow.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.InventoryProcess.LOCATION_ID.code(), ConditionOp.eq, locationId)
                .build();
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.INVENTORY_PROCESS, conditionQueryRequest),
                InventoryProcessEntity.class);
    }

    public Integer processLocationCount(String workflowNo) {
        // Counts only process rows carrying the InventoryType._1 code within the workflow.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.InventoryProcess.TYPE.code(), ConditionOp.eq, InventoryType._1.getCode())
                .build();
        return entityServiceWrapper.countByEntityEnum(EntityEnum.INVENTORY_PROCESS, conditionQueryRequest);
    }

    @OqsTransactional
    public void saveResult(List<InventoryResultEntity> list) {
        List<Map<String, Object>> listMap = ToMapConverter.entity2map(list);
        // Result rows are created one by one with their own add map, and the first failure throws
        // and stops the remaining creates.
        listMap.forEach(resultMap->{
            resultMap.putAll(UCenterTokenUtils.getAddMap());
            entityServiceWrapper.create(EntityEnum.INVENTORY_RESULT, resultMap)
                    .getOrElseThrow(ExceptionUtil::wrapRuntime);
        });
    }

    public void deleteResultById(Long id) {
        // A count below 1 means no result row had this id, so the id is reported in the exception.
        if (entityServiceWrapper.deleteOne(EntityEnum.INVENTORY_RESULT, id) < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public List<InventoryResultEntity> queryResultByFlowNo(String workflowNo) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.InventoryProcess.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .build();
        // Returns all result rows matching the workflow number, in no specified order.
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.INVENTORY_RESULT, conditionQueryRequest),
                InventoryResultEntity.class);
    }

}
