/*
 * Declares the task queue operations the collect layer uses: querying and saving queue rows,
 * updating them, removing them by id or by task type and task id, archiving a row to task history,
 * and compensating or initiating a task of a given TaskTypeEnum.
 */
package com.calnelor.elephant.image.core.facade.application.collect.task;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TaskHistory;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Date;
import java.util.List;

public interface TaskFacade {
    DataCollection<TaskQueueEntity> findByCondition(final ConditionQueryRequest request);
    List<TaskQueueEntity> findByTypeAndCreateTime(String taskType,Date createTime,int limit);
    Long saveTaskQueue(TaskQueueEntity queue);
    Integer updateTaskQueue(TaskQueueEntity queue);
    Integer removeTaskQueue(Long id);
    /**
     * Removes by the pair of task type and task id instead of by primary key.
     */
    Integer removeTaskQueue(TaskTypeEnum taskTypeEnum, String taskId);
    /**
     * Archives a queue row as a TaskHistory; the history record's id is used as the queue row id
     * to delete.
     */
    Long moveToHistory(final TaskHistory taskHistory);

    TaskCompensateResult compensate(TaskTypeEnum taskTypeEnum, TaskQueueEntity taskQueueEntity);
    Long initiate(TaskTypeEnum taskTypeEnum, ProcessContext processContext);

}
