/*
 * Contract for saving task history records, returning a Long, and deleting them by id.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.service;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TaskHistory;

public interface TaskHistoryService {

    Long save(TaskHistory taskHistory);

    Integer delete(Long id);
}
