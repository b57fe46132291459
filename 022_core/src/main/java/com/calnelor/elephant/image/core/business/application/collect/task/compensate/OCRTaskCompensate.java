/*
 * Compensates OCR tasks by fetching the recognition result and republishing it, marked as a
 * compensation, to the queue of the task type. The tenant code is resolved once from the tenant
 * id. It chooses the backend: overseas OCR for configured tenants, the melete service otherwise.
 * It also goes into the message header. A failed fetch throws, an empty result yields FAILED
 * without sending, and anything else is published and reported as SUCCESS.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compensate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskCompensateTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.ResultResponseWayEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;
import com.calnelor.elephant.image.core.business.infrastructure.port.OverseasOCRService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OCRTaskCompensate implements TaskCompensate {

    private static final Logger log = LoggerFactory.getLogger(OCRTaskCompensate.class);

    private final MQUtils rabbitmqUtils;

    private final MeleteService meleteService;
    private final MultiOQSUtil multiOQSUtil;
    private final OverseasOCRService overseasOCRService;
    /**
     * Tenant codes whose results are fetched from the overseas OCR service; a task's tenant code
     * must equal an entry exactly, since List.contains compares with equals.
     */
    @Value("${xforce.pass.ocr.overseas.tenants:}")
    private List<String> overseasTenantCodes;

    @Override
    public TaskCompensateResult compensate(TaskQueueEntity taskQueueEntity) {
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskQueueEntity.getTaskType());

        String tenantCode = multiOQSUtil.getTenantCodeByTenantId(taskQueueEntity.getTenantId());
        log.info("数据租户code：{}，可使用海外识别租户：{}，是否使用海外识别：{}",
                tenantCode, overseasTenantCodes, overseasTenantCodes.contains(tenantCode));

        MeleteResponse meleteResponse;
        if (overseasTenantCodes.contains(tenantCode)) {
            // The overseas lookup takes only the task id, while the regular lookup also needs the
            // tenant id.
            meleteResponse = overseasOCRService.selectResult(taskQueueEntity.getTaskId());
        } else {
            meleteResponse = meleteService.selectResult(taskQueueEntity.getTenantId(), taskQueueEntity.getTaskId());
        }

        if(!meleteResponse.isSuccess()){
            throw new ElephantException("获取识别结果失败，message:{}", meleteResponse.getMessage());
        }
        // Serialising first lets one length check below cover both string and object results.
        String ocrResult = JSONObject.toJSONString(meleteResponse.getResult());
        // Two characters or fewer is treated as no result: a serialised empty string "" is exactly
        // 2 characters, and nothing is published in that case, nor for a null result.
        if(null == meleteResponse.getResult() || ValidatorUtil.isEmpty(ocrResult) || ocrResult.length() <= 2)




        {
            // Example: an empty list serialises as [] and an empty map as {}, both two characters,
            // so they end here as FAILED and no message goes out.
            return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.FAILED).build();
        }
        // A string result is published as is; otherwise the first and last characters of the
        // serialised result are removed. This is safe here only because the length check above
        // guarantees at least three characters.
        ocrResult = meleteResponse.getResult() instanceof String ? (String) meleteResponse.getResult() : ocrResult.substring(1, ocrResult.length()-1);

        Map<String, Object> headers = new HashMap<>();
        headers.put("resultResponseWay", ResultResponseWayEnum.COMPENSATE.getName());
        headers.put("tenantCode", tenantCode);
        // The send happens only after the result passed the check, so a message sent for this task
        // always has a non-empty body.
        rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(), ocrResult,headers);

        return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.SUCCESS).build();
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // True for exactly the plain and comparison OCR task types.
        return TaskTypeEnum.OCR == taskTypeEnum || TaskTypeEnum.COMPARE_OCR == taskTypeEnum;
    }

    public OCRTaskCompensate(MQUtils rabbitmqUtils, MeleteService meleteService, MultiOQSUtil multiOQSUtil,
                             OverseasOCRService overseasOCRService){
        this.rabbitmqUtils = rabbitmqUtils;
        this.meleteService = meleteService;
        this.multiOQSUtil = multiOQSUtil;
        this.overseasOCRService = overseasOCRService;
    }
}
