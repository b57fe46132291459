/*
 * Compensates file-transform tasks by fetching the stored result through the inherited result
 * lookup and republishing it to the queue named by the task type. It answers for two task types,
 * plain and comparison file transforms, and both take the same path.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compensate;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskCompensateTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.ResultResponseWayEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FileTransformTaskCompensate extends AbstractTransformCompensate {

    private final MQUtils rabbitmqUtils;
    private final MultiOQSUtil multiOQSUtil;

    @Override
    public TaskCompensateResult compensate(TaskQueueEntity taskQueueEntity) {
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskQueueEntity.getTaskType());
        // A failed lookup throws here, so nothing is sent and no result object is returned.
        String ocrResult = result(taskQueueEntity);

        Map<String, Object> headers = new HashMap<>();
        // The headers mark the message as a compensation and carry the tenant code resolved from
        // the task's tenant id.
        headers.put("resultResponseWay", ResultResponseWayEnum.COMPENSATE.getName());
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(taskQueueEntity.getTenantId()));
        rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(), ocrResult,headers);

        // SUCCESS is returned whenever the send call returns; this class never reports FAILED.
        return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.SUCCESS).build();
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.FILE_TRANSFORM == taskTypeEnum || TaskTypeEnum.COMPARE_FILE_TRANSFORM == taskTypeEnum;
    }

    public FileTransformTaskCompensate(MQUtils rabbitmqUtils, MultiOQSUtil multiOQSUtil){
        this.rabbitmqUtils = rabbitmqUtils;
        this.multiOQSUtil = multiOQSUtil;
    }
}
