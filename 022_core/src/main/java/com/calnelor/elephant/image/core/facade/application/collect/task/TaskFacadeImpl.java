/*
 * Spring service that implements TaskFacade mostly by forwarding to TaskQueueService, with two
 * methods holding logic of their own. Removal by task type and task id builds a condition query on
 * the TaskQueue type and id fields, then deletes the first matching row by its primary key.
 * moveToHistory runs in one transaction: it deletes the queue row whose id equals the history
 * record's id and, only if that delete affected a row, saves the history through
 * TaskHistoryService.
 */
package com.calnelor.elephant.image.core.facade.application.collect.task;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskHistoryService;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TaskHistory;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TaskFacadeImpl implements TaskFacade {
    private final TaskQueueService taskQueueService;

    /**
     * Used only by moveToHistory; every other method goes to the queue service.
     */
    private final TaskHistoryService taskHistoryService;

    public TaskFacadeImpl(final TaskQueueService taskQueueService,
                          final TaskHistoryService taskHistoryService) {
        this.taskQueueService = taskQueueService;
        this.taskHistoryService = taskHistoryService;
    }

    @Override
    public DataCollection<TaskQueueEntity> findByCondition(final ConditionQueryRequest request) {
        return taskQueueService.findByCondition(request);
    }

    @Override
    public List<TaskQueueEntity> findByTypeAndCreateTime(String taskType, Date createTime, int limit) {
        return taskQueueService.findByTypeAndCreateTime(taskType, createTime, limit);
    }

    @Override
    public Long saveTaskQueue(TaskQueueEntity queue) {
        return taskQueueService.save(queue);
    }

    @Override
    public Integer updateTaskQueue(TaskQueueEntity queue) {
        return taskQueueService.update(queue);
    }

    @Override
    public Integer removeTaskQueue(Long id) {
        return taskQueueService.delete(id);
    }

    @Override
    public Integer removeTaskQueue(TaskTypeEnum taskTypeEnum, String taskId) {

        // A null taskTypeEnum throws a NullPointerException at getType() before any query runs.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.TaskQueue.TASK_TYPE.code(), ConditionOp.eq, taskTypeEnum.getType())
                .field(EntityMeta.TaskQueue.TASK_ID.code(), ConditionOp.eq, taskId)
                .build();

        List<TaskQueueEntity> taskQueueEntities = taskQueueService.findByCondition(request).getRows();

        // Only the first returned row is deleted; if several rows share the type and task id, the
        // others stay queued. Example: matches with ids 7 then 9 delete only 7.
        if (taskQueueEntities.size() > 0){
            return taskQueueService.delete(taskQueueEntities.get(0).getId());
        } else {
            // No matching row: nothing is deleted and 0 is returned.
            return 0;
        }
    }

    /**
     * Rollback is declared for RuntimeException, so an unchecked failure in either step undoes
     * both.
     */
    @Override
    @Transactional(rollbackFor = RuntimeException.class)
    public Long moveToHistory(TaskHistory taskHistory) {

        // The history record's id doubles as the id of the queue row to delete.
        Integer count = taskQueueService.delete(taskHistory.getId());

        // Deleting first means a task already archived elsewhere is skipped, so no second history
        // row is written. A failed save rolls the queue delete back, so the task stays queued.
        if (count == 0) {
            // 0L tells the caller nothing was archived; no history row is written.
            return 0L;
        }
        return taskHistoryService.save(taskHistory);
    }

    @Override
    public TaskCompensateResult compensate(TaskTypeEnum taskTypeEnum, TaskQueueEntity taskQueueEntity) {
        // Pure delegation; the result and any side effects come from TaskQueueService.
        return taskQueueService.compensate(taskTypeEnum, taskQueueEntity);
    }

    @Override
    public Long initiate(TaskTypeEnum taskTypeEnum, ProcessContext processContext) {
        return taskQueueService.initiate(taskTypeEnum, processContext);
    }
}
