/*
 * Starts the file transform task for an image file held in the process context. The file's
 * transform status is first reset to TransformStatus._0. Then the flag decides the path: a queue
 * entry is built and the file id recorded, or the base class's non-transform handling runs and
 * nothing is returned. validator matches only FILE_TRANSFORM.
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
public class FileTransFormTaskInitiate extends AbstractTransFormInitiate {
    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        // The context value is cast directly, so any non-ImageFile value raises
        // ClassCastException.
        ImageFile imageFile = (ImageFile) context.get();
        imageFile.setTransformStatus(TransformStatus._0.getCode());
        // Comparing from the constant side means a null flag does not throw; it falls through to
        // the non-transform path.
        if (YesNo._1.getCode().equals(imageFile.getIsTransform())) {
            TaskQueueEntity taskQueueEntity = this.transform(imageFile, TaskTypeEnum.FILE_TRANSFORM, context);
            // The file id is put into the context under the ImageFile ID meta code only on the
            // transform path.
            context.put(EntityMeta.ImageFile.ID.code(), imageFile.getId());
            return taskQueueEntity;
        }
        this.notTransform(imageFile, context);
        // Null tells the caller that no queue entry was created for this file.
        return null;
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // A null task type compares unequal and returns false.
        return TaskTypeEnum.FILE_TRANSFORM == taskTypeEnum;
    }
}
