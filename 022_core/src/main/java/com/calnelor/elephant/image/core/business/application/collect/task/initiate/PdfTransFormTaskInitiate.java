/*
 * Does the same work as the OFD initiator, but for PDF. It resets an image file's transform
 * status, then queues a PDF_TRANSFORM task or calls notTransform, depending on the file's
 * transform flag.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.initiate;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TransformStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import org.springframework.stereotype.Component;

@Component
public class PdfTransFormTaskInitiate extends AbstractTransFormInitiate {

    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        ImageFile imageFile = (ImageFile) context.get();
        // The status is set before branching, so both paths see TransformStatus._0.
        imageFile.setTransformStatus(TransformStatus._0.getCode());
        if (YesNo._1.getCode().equals(imageFile.getIsTransform())) {
            TaskQueueEntity taskQueue = transform(imageFile, TaskTypeEnum.PDF_TRANSFORM, context);
            // Callers on the queued path can read the file id back from the context.
            context.put(EntityMeta.ImageFile.ID.code(),imageFile.getId());
            return taskQueue;
        } else {
            notTransform(imageFile, context);
        }
        // Reached only after notTransform, with no task for the caller.
        return null;
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // Enum identity comparison, so a null type simply returns false.
        return TaskTypeEnum.PDF_TRANSFORM == taskTypeEnum;
    }
}
