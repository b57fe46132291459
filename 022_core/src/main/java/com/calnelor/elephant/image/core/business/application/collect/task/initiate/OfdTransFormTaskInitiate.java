/*
 * Decides whether an image file in the process context gets an OFD transform task. It resets the
 * file's transform status, then either builds a task with the inherited transform helper or passes
 * the file to notTransform. validator lets a dispatcher choose this class for OFD_TRANSFORM.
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
public class OfdTransFormTaskInitiate extends AbstractTransFormInitiate {

    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        // The context must hold an ImageFile, or this cast throws ClassCastException.
        ImageFile imageFile = (ImageFile) context.get();
        imageFile.setTransformStatus(TransformStatus._0.getCode());
        if (YesNo._1.getCode().equals(imageFile.getIsTransform())) {
            TaskQueueEntity taskQueueEntity = transform(imageFile, TaskTypeEnum.OFD_TRANSFORM, context);
            // The file id is stored in the context, under the ImageFile ID code, only on the
            // queued path.
            context.put(EntityMeta.ImageFile.ID.code(), imageFile.getId());
            return taskQueueEntity;
        } else {
            notTransform(imageFile, context);
        }
        // Null means no task was queued, so callers must expect it.
        return null;
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.OFD_TRANSFORM == taskTypeEnum;
    }

}
