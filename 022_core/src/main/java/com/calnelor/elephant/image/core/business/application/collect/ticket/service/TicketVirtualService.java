/*
 * Declares operations on virtual tickets for a tenant and entity code: deleting them, and a send
 * path that yields a task queue entity for an image file.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageFile;

import io.vavr.Function2;

public interface TicketVirtualService {

    /**
     * The caller supplies the function that builds a task queue entity from an image file and a
     * task type.
     */
    TaskQueueEntity sendFailDeleteVirtual(Function2<ImageFile, TaskTypeEnum, TaskQueueEntity> sendRealDeleteTask,
                                          Long tenantId, String entityCode, ImageFile imageFile, TaskTypeEnum taskTypeEnum);

    void deleteVirtualTicket(Long tenantId, String entityCode);
}
