/*
 * Stores and queries transfer flows and their transfer operations through EntityServiceWrapper,
 * converting entities to and from field maps with ToMapConverter. Creates merge
 * UCenterTokenUtils.getAddMap() and updates merge getUpdateMap() into the converted fields, so
 * those keys win over entity values of the same name. Single-record updates and deletes turn an
 * affected count below one into ApplicationException. The list methods for operations loop over
 * the single-item ones inside an @OqsTransactional method, so the first failing item stops the
 * loop and its exception leaves the transactional method.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.entity.TransferFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.TransferOperationEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class TransferRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Returns the id produced by the create call; this method does not write that id back into the
     * entity. A failed create is rethrown as a runtime exception.
     */
    public Long createFlow(TransferFlowEntity transferFlowEntity) {
        Map<String, Object> data = ToMapConverter.entity2map(transferFlowEntity);
        data.putAll(UCenterTokenUtils.getAddMap());
        return entityServiceWrapper.create(EntityEnum.TRANSFER_FLOW, data).getOrElseThrow(ExceptionUtil::wrapRuntime);

    }

    /**
     * A null id is rejected with ApplicationException before any call. An update count below one
     * means the id matched nothing, which is also an error.
     */
    public void updateFlow(TransferFlowEntity transferFlowEntity) {
        Assert.notNull(transferFlowEntity.getId(), () -> new ApplicationException("id为空！"));
        Map<String, Object> data = ToMapConverter.entity2map(transferFlowEntity);
        data.putAll(UCenterTokenUtils.getUpdateMap());
        Integer update = entityServiceWrapper.updateById(EntityEnum.TRANSFER_FLOW, transferFlowEntity.getId(), data).getOrElseThrow(ExceptionUtil::wrapRuntime);
        if (update < 1) {
            throw new ApplicationException("更新失败！" + transferFlowEntity.getId());
        }
    }

    /**
     * A delete count below one means no flow with that id existed, and this is treated as a
     * failure.
     */
    public void deleteFlowById(Long Id) {
        Integer delete =  entityServiceWrapper.deleteOne(EntityEnum.TRANSFER_FLOW, Id);
        if (delete < 1) {
            throw new ApplicationException("删除失败！" + Id);
        }
    }

    public TransferFlowEntity queryFlowById(Long id) {
        Map<String, Object> map = entityServiceWrapper
                .findOne(EntityEnum.TRANSFER_FLOW, id)
                .getOrElseThrow(ExceptionUtil::wrapRuntime);

        return ToMapConverter.map2entity(map, TransferFlowEntity.class);
    }


    /**
     * Matches the flow whose workflow-number field equals code. The single map from
     * findOneByCondition is converted directly, without the failure unwrapping used in
     * queryFlowById.
     */
    public TransferFlowEntity queryFlowByFlowNo(String code) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field(EntityMeta.InventoryFlow.WORKFLOW_NO.code(), ConditionOp.eq, code)
                .build();
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.TRANSFER_FLOW, conditionQueryRequest), TransferFlowEntity.class);

    }

    /**
     * Runs every item inside one OQS transaction. The ids returned by the per-item calls are
     * discarded, so callers that need new ids must use the single-item method.
     */
    @OqsTransactional
    public void saveAndUpdateOperation(List<TransferOperationEntity> list) {
        list.forEach(this::saveAndUpdateOperation);
    }

    /**
     * A null id selects create with the add map and returns the new id. Otherwise the record is
     * updated with the update map, an update count below one throws, and the existing id is
     * returned. For example, an entity with id null yields the generated id, and one with id 42
     * yields 42.
     */
    public Long saveAndUpdateOperation(TransferOperationEntity list) {
        Map<String, Object> data = ToMapConverter.entity2map(list);
        if (list.getId() == null) {
            data.putAll(UCenterTokenUtils.getAddMap());
            return entityServiceWrapper.create(EntityEnum.TRANSFER_OPERATION, data).getOrElseThrow(ExceptionUtil::wrapRuntime);
        } else {
            data.putAll(UCenterTokenUtils.getUpdateMap());
            Integer update = entityServiceWrapper.updateById(EntityEnum.TRANSFER_OPERATION, list.getId(), data).getOrElseThrow(ExceptionUtil::wrapRuntime);
            if (update < 1) {
                throw new ApplicationException("更新失败！" + list.getId());
            }
        }
        return list.getId();
    }

    /**
     * Deletes each id in turn inside one OQS transaction. The first id that deletes nothing throws
     * ApplicationException and stops the loop.
     */
    @OqsTransactional
    public void deleteOperationByIds(List<Long> ids) {
        ids.forEach(this::deleteOperationById);
    }

    public void deleteOperationById(Long Id) {
        Integer delete =  entityServiceWrapper.deleteOne(EntityEnum.TRANSFER_OPERATION, Id);
        if (delete < 1) {
            throw new ApplicationException("删除失败！" + Id);
        }
    }
    public TransferOperationEntity queryOperationById(Long id) {
        Map<String, Object> map = entityServiceWrapper
                .findOne(EntityEnum.TRANSFER_OPERATION, id)
                .getOrElseThrow(ExceptionUtil::wrapRuntime);
        return ToMapConverter.map2entity(map, TransferOperationEntity.class);
    }

    /**
     * Looks up operations by the listed ids with an empty condition request, so no further filter
     * applies. The result is a pair whose second element holds the row maps.
     */
    public List<TransferOperationEntity> queryOperationByIds(List<Long> ids) {
        IEntityClass entityClass= entityServiceWrapper.getEntityClass(EntityEnum.TRANSFER_OPERATION.getValue());
        List<Map<String, Object>> maps = entityServiceWrapper
                .findByConditionWithIds(entityClass,ids,new RequestBuilder().build())
                .getOrElseThrow(ExceptionUtil::wrapRuntime)
                ._2();
        return ToMapConverter.map2entity(maps, TransferOperationEntity.class);
    }

    public List<TransferOperationEntity> queryOperationByHandlerStatus(String workflowNo,String handlerStatus) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().
                field(EntityMeta.TransferOperation.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.TransferOperation.HANDLER_STATUS.code(), ConditionOp.eq, handlerStatus)
                .build();

        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.TRANSFER_OPERATION,conditionQueryRequest), TransferOperationEntity.class);
    }

    /**
     * Counts the operations that share a workflow number and handler status, using the same filter
     * as queryOperationByHandlerStatus but without loading the rows.
     */
    public Integer operationCountByFlow(String workflowNo,String handlerStatus) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().
                field(EntityMeta.TransferOperation.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.TransferOperation.HANDLER_STATUS.code(), ConditionOp.eq, handlerStatus)
                .build();
        return entityServiceWrapper.countByEntityEnum(EntityEnum.TRANSFER_OPERATION,conditionQueryRequest);
    }


    /**
     * Reads the one operation that matches both the workflow number and the volume number, through
     * findOneByCondition.
     */
    public TransferOperationEntity queryOperationByVolumeNo(String workflowNo,String volumeNo) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().
                field(EntityMeta.TransferOperation.WORKFLOW_NO.code(), ConditionOp.eq, workflowNo)
                .field(EntityMeta.TransferOperation.VOLUME_NO.code(), ConditionOp.eq, volumeNo)
                .build();
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.TRANSFER_OPERATION,conditionQueryRequest), TransferOperationEntity.class);
    }

    public TransferRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
