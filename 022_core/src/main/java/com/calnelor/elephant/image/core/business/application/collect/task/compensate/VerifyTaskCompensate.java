/*
 * Compensates a verification task by loading the ticket tied to the task id, choosing flight or
 * invoice verification, and fetching the stored verify result for the ticket's tenant. An empty
 * result is published straight to the task type's queue with a no-response code, and the task is
 * reported FAILED. A non-empty result is merged with the task id and passed to
 * VerifyFacade.handleVerifyResult under the same headers, and the task is reported SUCCESS. When
 * that merged result exceeds the configured message size, a sensor record is also emitted, but
 * only if sensor reporting is switched on.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compensate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskCompensateTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.ResultResponseWayEnum;
import com.calnelor.elephant.image.core.business.enums.VerifyResultEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.VerifySensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.event.ImageSensorEvent;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.facade.application.collect.verify.VerifyFacade;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VerifyTaskCompensate implements TaskCompensate {

    private final MQUtils rabbitmqUtils;

    private final VerifyService verifyService;

    private final TicketService ticketService;

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    private final VerifyFacade verifyFacade;

    private final ImageSensorEvent imageSensorEvent;

    /**
     * Defaults to false when the property is absent, in which case saveSensor returns before doing
     * any work.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Byte limit, 65536 by default, compared against the encoded length of the merged result to
     * decide whether a sensor record is written.
     */
    @Value("${image.ali.rabbit.maxMessageSize:65536}")
    private Long mqMaxMessageSize;

    @Override
    public TaskCompensateResult compensate(TaskQueueEntity entity) {
        // 查询发票信息
        Map<String, Object> ticketMap = ticketService.selectTicketByCheckTaskId(entity.getTaskId());

        // 如果查不到发票则无进行后续逻辑
        if (ValidatorUtil.isEmpty(ticketMap)) {

            // With no ticket nothing is published and no verify service is called; the task is
            // simply reported FAILED.
            return TaskCompensateResult.builder()
                    .taskHandleType(TaskCompensateTypeEnum.FAILED)
                    .build();
        }

        // Missing invoice type becomes the empty string, which cannot equal a real type code, so
        // such tickets go through invoice verification below.
        String type = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code())) ? ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString() : "";
        Long imageId = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code())) ? Long.valueOf(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()) : null;

        // The image is read only to override the type: a file type of ".ofd", in any letter case
        // (".OFD" included), replaces whatever type the ticket carried with "ofd".
        if (null != imageId) {
            Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(EntityMeta.Image.code(), imageId);

            if (ValidatorUtil.isNotEmpty(imageMap)) {
                if (ValidatorUtil.isNotEmpty(imageMap.get(EntityMeta.Image.FILE_TYPE.code()))
                        && ".ofd".equalsIgnoreCase(imageMap.get(EntityMeta.Image.FILE_TYPE.code()).toString())) {
                    type = "ofd";
                }
            }
        }

        String response = "";

        // The tenant id drives both verify service calls and the sensor event, so it is read once
        // from the ticket here.
        Long tenantId = Long.valueOf(ticketMap.get(EntityMeta.Ticket.TENANT_ID.code()).toString());
        String verifyType = TaskTypeEnum.VERIFY.getName();

        // Only the flight itinerary type uses the flight result and sets the verifyType header to
        // FLIGHT_VERIFY's name; every other type, including "ofd", uses the invoice result under
        // VERIFY's name.
        if (InvoiceType.P.getCode().equals(type)) {
            response = verifyService.getFlightVerifyResult(tenantId, entity.getTaskId());
            verifyType = TaskTypeEnum.FLIGHT_VERIFY.getName();
        } else {
            response = verifyService.getInvoiceVerifyResult(tenantId, entity.getTaskId());
        }

        // Taken after the result is fetched; it is the response time in the sensor record and the
        // end point of its spend time.
        Date currentDate = new Date();

        // The task's type code chooses the enum whose mqName names the destination for both the
        // empty and non-empty branches.
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(entity.getTaskType());
        JSONObject result = new JSONObject();
        // Headers mark this as the compensation path and carry the verify type and the ticket's
        // tenant code to the consumer.
        Map<String,Object> headers = new HashMap<>();
        headers.put("resultResponseWay", ResultResponseWayEnum.COMPENSATE.getName());
        headers.put("verifyType", verifyType);
        headers.put("tenantCode", ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code()));
        result.put("taskId",entity.getTaskId());
        // 验证返回不为空
        if (ValidatorUtil.isEmpty(response)) {
           result.put("code",VerifyResultEnum.NO_RESPONSE.getCode());
           result.put("message",VerifyResultEnum.NO_RESPONSE.getInvoiceDesc());
           rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(),result.toJSONString(), headers);
           return TaskCompensateResult.builder().taskHandleType(
                TaskCompensateTypeEnum.FAILED
        ).build();
        }else{
            // Keys in the parsed response replace same-named keys already in result, so a "taskId"
            // in the response wins over the task's own id.
            result.putAll(JSONObject.parseObject(response));
            verifyFacade.handleVerifyResult(taskTypeEnum.getMqName(),result.toJSONString(), headers);

            // For example, a merged result of 70000 bytes against the default 65536 triggers
            // saveSensor; the size check runs after the result has already been handled.
            if (result.toJSONString().getBytes().length > mqMaxMessageSize) {
                this.saveSensor(tenantId, ticketMap, result, currentDate, verifyType);
            }

            return TaskCompensateResult.builder().taskHandleType(
                    TaskCompensateTypeEnum.SUCCESS
            ).build();
        }
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.VERIFY == taskTypeEnum
                || TaskTypeEnum.FLIGHT_VERIFY == taskTypeEnum
                || TaskTypeEnum.OFD_VERIFY == taskTypeEnum;
    }

    /**
     * Builds a sensor record whose spend time is the gap in milliseconds between the ticket's
     * check request time and currentDate, e.g. a request at 10:00:00.000 and a current time of
     * 10:00:02.500 give 2500.
     */
    private void saveSensor(Long tenantId, Map<String, Object> ticketMap, JSONObject result, Date currentDate, String verifyType) {
        if (!sensorEnable) {
            return;
        }

        JSONObject ticketJson = new JSONObject(ticketMap);

        String invoiceTypeDesc = "";

        // A null from fromCode leaves the description empty rather than stopping the record.
        InvoiceType invoiceTypeEnum = InvoiceType.fromCode(ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()));

        Date requestDate = ticketJson.getDate(EntityMeta.Ticket.CHECK_REQUEST_TIME.code());

        Long spendTime = currentDate.getTime() - requestDate.getTime();

        if (null != invoiceTypeEnum) {
            invoiceTypeDesc = invoiceTypeEnum.getDesc();
        }

        // The tax code and message come from the merged result, so they reflect the verify
        // response's "code" and "message" fields.
        VerifySensorRecord verifySensorRecord = VerifySensorRecord.builder()
                .verifyType(verifyType)
                .invoiceType(invoiceTypeDesc)
                .resultResponseWay(ResultResponseWayEnum.COMPENSATE.getName())
                .invoiceNum(-1)
                .imageStep(2)
                .imageResponseTime(currentDate)
                .spendTime(spendTime.intValue())
                .taxCode(result.getString("code"))
                .taxMessage(result.getString("message"))
                .build();

        imageSensorEvent.verifyEvent(verifySensorRecord,
                tenantId,
                ticketJson.getLong(EntityMeta.Ticket.CHECK_USER_ID.code()),
                ticketJson.getString(EntityMeta.Ticket.CHECK_USER_NAME.code()));
    }

    public VerifyTaskCompensate(MQUtils rabbitmqUtils, VerifyService verifyService, TicketService ticketService, PlainEntityServiceWrapper plainEntityServiceWrapper, VerifyFacade verifyFacade, ImageSensorEvent imageSensorEvent) {
        this.rabbitmqUtils = rabbitmqUtils;
        this.verifyService = verifyService;
        this.ticketService = ticketService;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.verifyFacade = verifyFacade;
        this.imageSensorEvent = imageSensorEvent;
    }
}
