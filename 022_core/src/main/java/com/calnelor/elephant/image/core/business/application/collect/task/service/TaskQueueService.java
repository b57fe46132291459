/*
 * Contract for the task queue: paged queries by condition, lookup of entries of one type created
 * at or before a time, and save, update and delete of entries. For each task type it also resolves
 * a compensate handler, which acts on a queued entry, and an initiate handler, which builds an
 * entry from a process context. initiate combines resolving the handler, building the entry and
 * saving it into one call.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.service;

import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Date;
import java.util.List;

public interface TaskQueueService {

    DataCollection<TaskQueueEntity> findByCondition(ConditionQueryRequest request);

    List<TaskQueueEntity> findByTypeAndCreateTime(String type, Date createTime, int limit);

    Long save(TaskQueueEntity taskQueueEntity);

    Integer update(TaskQueueEntity taskQueueEntity);

    Integer delete(Long id);

    TaskCompensate getTaskCompensate(TaskTypeEnum taskTypeEnum);

    TaskCompensateResult compensate(TaskTypeEnum taskTypeEnum, TaskQueueEntity taskQueueEntity);

    TaskInitiate getTaskInitiate(TaskTypeEnum taskTypeEnum);

    Long initiate(TaskTypeEnum taskTypeEnum, ProcessContext processContext);


}
