/*
 * Contract for building a task queue entity from a process context, with each implementation
 * declaring its task type.
 */
package com.calnelor.elephant.image.core.business.application.collect.task;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;

public interface TaskInitiate {
    TaskQueueEntity initiate(ProcessContext context);
    /**
     * Returns true when this implementation initiates tasks of the given type.
     */
    boolean validator(TaskTypeEnum taskType);

}
