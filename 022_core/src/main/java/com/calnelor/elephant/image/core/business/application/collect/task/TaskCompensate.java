/*
 * Contract for compensating a queued task, where each implementation declares which task types it
 * covers.
 */
package com.calnelor.elephant.image.core.business.application.collect.task;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;

public interface TaskCompensate {

    TaskCompensateResult compensate(TaskQueueEntity entity);

    /**
     * Returns true when this implementation handles the given task type.
     */
    boolean validator(TaskTypeEnum taskType);


}
