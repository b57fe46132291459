/*
 * Compensates a compare-verify task by fetching its verification result directly from
 * VerifyService. compensate loads the ticket for the task id, picks the OFD, flight or invoice
 * verification channel from the ticket's invoice type and the linked image's file type, and then
 * fetches the result. An empty result is published to the task type's queue as a no-response
 * message and reported as FAILED. A non-empty result is passed to CompareVerifyFacade and, if its
 * JSON exceeds the configured size and sensors are enabled, recorded by saveSensor. validator
 * limits the class to the three compare-verify task types.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compare.compensate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskCompensateTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.compare.ticket.service.CompareTicketService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.ResultResponseWayEnum;
import com.calnelor.elephant.image.core.business.enums.VerifyResultEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.VerifySensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.event.ImageSensorEvent;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.facade.application.compare.verify.CompareVerifyFacade;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CompareVerifyTaskCompensate implements TaskCompensate {

    private final MQUtils rabbitmqUtils;

    private final VerifyService verifyService;

    private final CompareTicketService ticketService;

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    private final CompareVerifyFacade verifyFacade;

    private final ImageSensorEvent imageSensorEvent;

    /**
     * Off by default; saveSensor does nothing unless it is true.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Byte limit compared against the serialized result; defaults to 65536.
     */
    @Value("${image.ali.rabbit.maxMessageSize:65536}")
    private Long mqMaxMessageSize;

    @Override
    public TaskCompensateResult compensate(TaskQueueEntity entity) {
        // The task id is used as the ticket's check task id; a missing or empty ticket ends
        // compensation as FAILED with nothing published.
        Map<String, Object> ticketMap = ticketService.selectTicketByCheckTaskId(entity.getTaskId());
        if (ValidatorUtil.isEmpty(ticketMap)) {
            return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.FAILED).build();
        }
        // An absent invoice type becomes an empty string rather than null, so the equals checks
        // below never see null.
        String type = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code())) ?
                ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString() : "";

        // The image id is optional; without it the OFD file check is skipped.
        Long imageId = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code())) ?
                Long.valueOf(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()) : null;
        // an OFD source file is verified through the OFD channel regardless of invoice type
        if (null != imageId) {
            Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(EntityMeta.Image.code(), imageId);
            // The comparison ignores case, so ".OFD" also selects the OFD channel.
            if (ValidatorUtil.isNotEmpty(imageMap) && ValidatorUtil.isNotEmpty(imageMap.get(EntityMeta.Image.FILE_TYPE.code()))
                    && ".ofd".equalsIgnoreCase(imageMap.get(EntityMeta.Image.FILE_TYPE.code()).toString())) {
                type = "ofd";
            }
        }

        // Unlike the other ticket fields, tenant id has no empty check: it must be present and
        // numeric, or Long.valueOf throws.
        Long tenantId = Long.valueOf(ticketMap.get(EntityMeta.Ticket.TENANT_ID.code()).toString());
        String response;

        // Invoice verification is the default; the OFD and flight branches replace this value for
        // the header below.
        String verifyType = TaskTypeEnum.COMPARE_VERIFY.getName();

        if ("ofd".equals(type)) {
            response = verifyService.getOfdVerifyResult(tenantId, entity.getTaskId());
            verifyType = TaskTypeEnum.COMPARE_OFD_VERIFY.getName();
        } else if (InvoiceType.P.getCode().equals(type)) {
            response = verifyService.getFlightVerifyResult(tenantId, entity.getTaskId());
            verifyType = TaskTypeEnum.COMPARE_FLIGHT_VERIFY.getName();
        } else {
            response = verifyService.getInvoiceVerifyResult(tenantId, entity.getTaskId());
        }

        // The queue entity's task type, not verifyType, picks the queue name used for both the
        // no-response message and the facade call.
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(entity.getTaskType());
        JSONObject result = new JSONObject();
        // Headers mark the result as coming from compensation and carry the chosen verify type and
        // the ticket's tenant code.
        Map<String, Object> headers = new HashMap<>();
        headers.put("resultResponseWay", ResultResponseWayEnum.COMPENSATE.getName());
        headers.put("verifyType", verifyType);
        headers.put("tenantCode", ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code()));
        result.put("taskId", entity.getTaskId());
        // With no response, the message carries only taskId plus the NO_RESPONSE code and invoice
        // description, and the task is reported FAILED after publishing.
        if (ValidatorUtil.isEmpty(response)) {
            result.put("code", VerifyResultEnum.NO_RESPONSE.getCode());
            result.put("message", VerifyResultEnum.NO_RESPONSE.getInvoiceDesc());
            rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(), result.toJSONString(),
                    headers);
            return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.FAILED).build();
        } else {
            // Response fields are merged over the result, so a taskId key in the response replaces
            // the one set above.
            result.putAll(JSONObject.parseObject(response));
            verifyFacade.handleVerifyResult(taskTypeEnum.getMqName(), result.toJSONString(),
                    headers);
            // results too large for the message queue are recorded through the sensor event
            if (result.toJSONString().getBytes().length > mqMaxMessageSize) {
                // Size is measured on a fresh serialization in the platform default charset; for
                // example, a 70000-byte result against the default 65536 triggers the sensor
                // record.
                saveSensor(tenantId, ticketMap, result, verifyType);
            }
        }
        // Any non-empty response reports SUCCESS, whatever its verification code.
        return TaskCompensateResult.builder().taskHandleType(TaskCompensateTypeEnum.SUCCESS).build();

    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // Only these three task types are handled here; all others return false.
        return TaskTypeEnum.COMPARE_VERIFY == taskTypeEnum || TaskTypeEnum.COMPARE_FLIGHT_VERIFY == taskTypeEnum ||
                TaskTypeEnum.COMPARE_OFD_VERIFY == taskTypeEnum;
    }


    private void saveSensor(Long tenantId, Map<String, Object> ticketMap, JSONObject result, String verifyType) {
        // With sensors disabled, an oversized result is still handled by the facade but not
        // recorded.
        if (!sensorEnable) {
            return;
        }
        JSONObject ticketJson = new JSONObject(ticketMap);
        String invoiceTypeDesc = "";
        // When fromCode yields null, the invoice type description stays empty.
        InvoiceType invoiceTypeEnum = InvoiceType.fromCode(ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()));
        Date currentDate = new Date();

        Date requestDate = ticketJson.getDate(EntityMeta.Ticket.CHECK_REQUEST_TIME.code());
        // Spend time is milliseconds since the ticket's check request time, which must be present;
        // a request at 10:00:00.000 compensated at 10:00:02.500 records 2500.
        Long spendTime = currentDate.getTime() - requestDate.getTime();
        if (null != invoiceTypeEnum) {
            invoiceTypeDesc = invoiceTypeEnum.getDesc();
        }
        // Tax code and message come from the merged result's code and message fields; invoiceNum
        // and imageStep are fixed values.
        VerifySensorRecord verifySensorRecord = VerifySensorRecord
                .builder()
                .verifyType(verifyType)
                .invoiceType(invoiceTypeDesc)
                .resultResponseWay(ResultResponseWayEnum.COMPENSATE.getName())
                .invoiceNum(-1).imageStep(2).imageResponseTime(currentDate)
                .spendTime(spendTime.intValue()).taxCode(result.getString("code"))
                .taxMessage(result.getString("message"))
                .build();

        // The check user id and name are read from the ticket.
        imageSensorEvent.verifyEvent(verifySensorRecord, tenantId,
                ticketJson.getLong(EntityMeta.Ticket.CHECK_USER_ID.code()),
                ticketJson.getString(EntityMeta.Ticket.CHECK_USER_NAME.code()));
    }

    public CompareVerifyTaskCompensate(MQUtils rabbitmqUtils, VerifyService verifyService, CompareTicketService ticketService, PlainEntityServiceWrapper plainEntityServiceWrapper, CompareVerifyFacade verifyFacade, ImageSensorEvent imageSensorEvent) {
        this.rabbitmqUtils = rabbitmqUtils;
        this.verifyService = verifyService;
        this.ticketService = ticketService;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.verifyFacade = verifyFacade;
        this.imageSensorEvent = imageSensorEvent;
    }
}
