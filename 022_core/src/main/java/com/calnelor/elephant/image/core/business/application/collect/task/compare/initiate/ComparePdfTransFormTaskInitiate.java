/*
 * Starts the PDF layout-file conversion step of a comparison. It takes the ImageFile from the
 * ProcessContext and resets its transform status. When isTransform equals YesNo._1's code, it runs
 * the inherited transform routine under COMPARE_PDF_TRANSFORM; otherwise it calls notTransform.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compare.initiate;

import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TransformStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import org.springframework.stereotype.Component;

/**
 * 比对-PDF版式文件转换任务发起者
 */
@Component
public class ComparePdfTransFormTaskInitiate extends CompareAbstractTransFormInitiate implements TaskInitiate {

    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        ImageFile imageFile = context.get();
        // The reset happens whichever branch follows.
        imageFile.setTransformStatus(TransformStatus._0.getCode());
        if (YesNo._1.getCode().equals(imageFile.getIsTransform())){
            // Uses the same task type that validator accepts, so this bean handles only PDF
            // conversion.
            TaskQueueEntity taskQueueEntity = transform(imageFile, TaskTypeEnum.COMPARE_PDF_TRANSFORM, context);
            // The id is recorded in the context only on the branch that builds a task.
            context.put(EntityMeta.ImageFile.ID.code(), imageFile.getId());
            return taskQueueEntity;
        }else {
            notTransform(imageFile, context);
            // The caller gets null here, meaning no queue entry was created.
            return null;
        }
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.COMPARE_PDF_TRANSFORM == taskTypeEnum;
    }
}
