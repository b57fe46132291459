/*
 * Compensates OFD-transform tasks by fetching the stored result through the inherited result
 * lookup and republishing it to the queue named by the task type. It answers for the plain and
 * comparison OFD transform types, and both follow the same path.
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
public class OfdTransformTaskCompensate extends AbstractTransformCompensate {

    private final MQUtils rabbitmqUtils;
    private final MultiOQSUtil multiOQSUtil;

    @Override
    public TaskCompensateResult compensate(TaskQueueEntity taskQueueEntity) {
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskQueueEntity.getTaskType());
        // The lookup runs before any header is built, so a failed lookup throws and nothing is
        // sent.
        String ocrResult = result(taskQueueEntity);

        Map<String, Object> headers = new HashMap<>();
        // The headers flag the message as a compensation and carry the tenant code resolved from
        // the task's tenant id.
        headers.put("resultResponseWay", ResultResponseWayEnum.COMPENSATE.getName());
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(taskQueueEntity.getTenantId()));
        rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(), ocrResult,headers);

        // SUCCESS is returned whenever the send call returns; FAILED is never reported here.
        return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.SUCCESS).build();
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.OFD_TRANSFORM == taskTypeEnum || TaskTypeEnum.COMPARE_OFD_TRANSFORM == taskTypeEnum;
    }

    public OfdTransformTaskCompensate(MQUtils rabbitmqUtils, MultiOQSUtil multiOQSUtil){
        this.rabbitmqUtils = rabbitmqUtils;
        this.multiOQSUtil = multiOQSUtil;
    }
}
