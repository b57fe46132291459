/*
 * Starts a comparison verification task for one ticket. initiate gets the ticket data from the
 * context, or loads it, and passes it to handleVerifyTask. handleVerifyTask picks the tenant's
 * check-content config item and calls VerifyExecutor.execute2. When execute2 returns a non-empty
 * task id, initiate turns it into a task queue entry. Config items come from the tenant's
 * "ticket_check_content" dictionary, keyed by item code; each item can carry a SpEL expression
 * that must pass. Once the config list is found, each rejection writes a check status and remark
 * to the ticket through updateVerify and returns null instead of an entry.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compare.initiate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.impl.VerifyExecutor;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCheckContentConfig;
import com.calnelor.elephant.image.core.business.application.compare.ticket.service.CompareTicketDetailService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.VerifySensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.event.ImageSensorEvent;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * Lombok builds a constructor over the final fields, and Spring fills them by injection.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CompareVerifyTaskInitiate implements TaskInitiate {

    private final ConfigService configService;

    private final VerifyExecutor verifyExecutor;

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    private final DictionaryService dictionaryService;

    private final ImageSensorEvent imageSensorEvent;

    private final CompareTicketDetailService compareTicketDetailService;

    /**
     * Read from configuration and false when the property is unset; only saveSensor reads it.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Expects context.get() to hold a TaskVerifyContext. A null value throws ElephantException,
     * and another type fails the cast. Returns null when no verification task was started.
     */
    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        TaskVerifyContext taskVerifyContext = (TaskVerifyContext)context.get();
        if(null == taskVerifyContext){
            throw new ElephantException("验真任务数据为空，无法发起验真");
        }

        // The ticket map carried in the context is preferred; the ticket is loaded by code and id
        // only when that map is empty.
        Map<String, Object> entityMap = taskVerifyContext.getTicketMap();
        if(ValidatorUtil.isEmpty(entityMap)){
            entityMap = plainEntityServiceWrapper.findOne(taskVerifyContext.getTicketCode(), taskVerifyContext.getTicketId());
        }
        if(ValidatorUtil.isEmpty(entityMap)){
            throw new ElephantException("任务原单证已不存在，无法发起验真");
        }

        // Both the tenant id and the ticket id must be present and numeric, or toString or
        // Long.valueOf throws.
        Long tenantId = Long.valueOf(entityMap.get(EntityMeta.Ticket.TENANT_ID.code()).toString());
        Long ticketId = Long.valueOf(entityMap.get(EntityMeta.Ticket.ID.code()).toString());

        JSONObject result = handleVerifyTask(tenantId, ticketId, entityMap, taskVerifyContext.getImageMap(),taskVerifyContext.getUserId(), taskVerifyContext.getUserName());
        // A null result or a blank taskId means handleVerifyTask stopped early or execute2 started
        // nothing, so no queue entry is created.
        if(ValidatorUtil.isEmpty(result) || ValidatorUtil.isEmpty(result.getString("taskId"))){
            return null;
        }

        TaskQueueEntity taskQueue = new TaskQueueEntity();
        taskQueue.setTaskType(TaskTypeEnum.COMPARE_VERIFY.getType());
        taskQueue.setTenantId(tenantId);
        taskQueue.setTaskId(result.getString("taskId"));
        taskQueue.setTargetId(ticketId);
        taskQueue.setCreateUserId(taskVerifyContext.getUserId());
        taskQueue.setCreateUserName(taskVerifyContext.getUserName());
        taskQueue.setCreateTime(new Date());

        return taskQueue;
    }

    /**
     * This initiator claims the plain, flight and OFD comparison verify types.
     */
    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        return TaskTypeEnum.COMPARE_VERIFY == taskTypeEnum
                || TaskTypeEnum.COMPARE_FLIGHT_VERIFY == taskTypeEnum
                || TaskTypeEnum.COMPARE_OFD_VERIFY == taskTypeEnum;
    }


    /**
     * Filters the ticket through the tenant's check-content config and hands the fields to
     * execute2. The task type and customerNo start as the plain comparison values and change only
     * for type P.
     */
    private JSONObject handleVerifyTask(Long tenantId, Long ticketId, Map<String, Object> ticketMap, Map<String, Object> imageMap, Long userId, String userName) {
        String taskType = TaskTypeEnum.COMPARE_VERIFY.getType();

        String tenantCode = MapUtils.getString(ticketMap, EntityMeta.Ticket.TENANT_CODE.code());
        // For example, env property "prod" and tenant code "T1" give "compareImageVerify_prod:T1".
        String customerNo = String.format("%s:%s", "compareImageVerify_"+System.getProperty("env"),  tenantCode);

        Map<String, Object> updateMap = new HashMap<>();
        // The check task id starts blank, so every status write made by updateVerify also clears
        // it. The same map is passed to execute2.
        updateMap.put(EntityMeta.Ticket.CHECK_TASK_ID.code(), "");

        // With no config for the tenant, this returns without writing any status to the ticket.
        List<TicketCheckContentConfig> checkContentList = configService.selectDict(tenantId, "ticket_check_content", TicketCheckContentConfig.class);
        if(ValidatorUtil.isEmpty(checkContentList)) {
            return null;
        }

        String ticketCode = ticketMap.get(EntityMeta.Ticket.TICKET_CODE.code()).toString();
        // Items are keyed by item code. When two items share a code, the first one is kept.
        Map<String, TicketCheckContentConfig> checkContentMap = checkContentList.stream().collect(Collectors.toMap(TicketCheckContentConfig::getItemCode, a -> a, (k1, k2) -> k1));
        if(null == checkContentMap){
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return null;
        }

        String fileUrl = "";
        String fileName = "";

        // A missing invoice type becomes "", so with no OFD swap the later lookups find nothing
        // and the ticket is marked NOT_CHECK.
        String invoiceType = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code())) ? ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString() : "";
        // May swap the invoice type for "ofd" when the image qualifies; the rest of this method
        // then uses the OFD config item.
        String type = handleOfdType(invoiceType, ticketMap, imageMap, checkContentMap);

        if(ValidatorUtil.isEmpty(type)){
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return null;
        }

        // A type with no config item, or an item whose isCheckVerify is false, is marked NOT_CHECK
        // with the same remark.
        if(ValidatorUtil.isEmpty(checkContentMap.get(type))){
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return null;
        }

        TicketCheckContentConfig checkContentItem = checkContentMap.get(type);
        if(!checkContentItem.isCheckVerify()){
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return null;
        }

        // The expression sees the ticket as #obj. It must evaluate to true, or the ticket is
        // marked NOT_CHECK.
        if(ValidatorUtil.isNotEmpty(checkContentItem.getVerifyExpression())){
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", ticketMap);

            // Only plane tickets also get #details: their detail rows, each wrapped as a
            // JSONObject.
            if(EntityMeta.TicketPlane.code().equals(ticketCode)) {
                context.setVariable("details", compareTicketDetailService.selectTicketDetail(ticketId, ticketCode).stream().map(item -> new JSONObject(item)).collect(Collectors.toList()));
            }
            boolean verifyExpression = parser.parseExpression(checkContentItem.getVerifyExpression()).getValue(context, Boolean.class);
            if(!verifyExpression){
                updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return null;
            }
        }

        // A null or empty result counts as verify fields not configured. It sets DEFAULT status
        // with its own remark, not NOT_CHECK.
        JSONObject verifyJson = dictionaryService.getDictionaryJson("ticket_check_content", checkContentItem.getVerifyFields(), ticketMap);
        if(null == verifyJson || verifyJson.size() == 0) {
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.DEFAULT.getCode(), "当前单证类型验真字段未配置.");
            return null;
        }

        // For type P, for example, env "prod" and tenant "T1" give the flight task type and
        // customerNo "compareImageFlightVerify_prod:T1".
        if(InvoiceType.P.getCode().equals(type)){
            taskType = TaskTypeEnum.COMPARE_FLIGHT_VERIFY.getType();
            customerNo = String.format("%s:%s", "compareImageFlightVerify_"+System.getProperty("env"),  tenantCode);
        }

        // Returns execute2's result unchanged. initiate reads its taskId to decide whether to
        // queue.
        return verifyExecutor.execute2(tenantId, ticketId, ticketCode, updateMap, "", "", type, verifyJson, userId, userName, taskType, customerNo, invoiceType);
    }

    /**
     * Returns "ofd" only when every check passes, and the given type otherwise: an image map
     * exists, the file type is missing or ".ofd", the ofd item exists and has verification on, its
     * expression passes and its verify fields give a non-empty JSON.
     */
    private String handleOfdType(String type, Map<String, Object> ticketMap, Map<String, Object> imageMap, Map<String, TicketCheckContentConfig> checkContentMap) {
        if(ValidatorUtil.isEmpty(imageMap)){
            return type;
        }

        // The file type is compared without regard to case. ".OFD" continues, ".pdf" keeps the
        // original type, and a missing file type also continues.
        if(!(ValidatorUtil.isEmpty(imageMap.get(EntityMeta.Image.FILE_TYPE.code())) || ".ofd".equalsIgnoreCase(imageMap.get(EntityMeta.Image.FILE_TYPE.code()).toString()))){
            return type;
        }

        String newType = "ofd";

        if(ValidatorUtil.isEmpty(checkContentMap.get(newType))){
            return type;
        }

        TicketCheckContentConfig checkContentItem = checkContentMap.get(newType);
        if(!checkContentItem.isCheckVerify()){
            return type;
        }

        // The same gate as the main path, but only #obj is set here, never #details.
        if(ValidatorUtil.isNotEmpty(checkContentItem.getVerifyExpression())){
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", ticketMap);
            boolean verifyExpression = parser.parseExpression(checkContentItem.getVerifyExpression()).getValue(context, Boolean.class);
            if(!verifyExpression){
                return type;
            }
        }

        JSONObject verifyJson = dictionaryService.getDictionaryJson("ticket_check_content", checkContentItem.getVerifyFields(), ticketMap);
        if(null == verifyJson || verifyJson.size() == 0) {
            return type;
        }
        // The caller still checks the ofd item again; since it passed the same tests here, only
        // the plane-only #details would differ.
        return newType;
    }

    /**
     * Passes a null solution, so the solution field is left out of the update.
     */
    private void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus, String checkRemark) {
        updateVerify(ticketId, ticketCode, updateMap, checkStatus, checkRemark, null);
    }

    /**
     * Adds status and remark to the shared map and writes it to the ticket by id. Any keys already
     * in the map, such as the blank check task id, go in the same update.
     */
    private void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus, String checkRemark, String checkSolution) {
        updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), checkStatus);
        updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), checkRemark);
        if(ValidatorUtil.isNotEmpty(checkSolution)){
            updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), checkSolution);
        }
        plainEntityServiceWrapper.updateById(ticketCode, ticketId, updateMap);
    }

    /**
     * Sends one verify sensor record per call, counted as one invoice at image step one. It
     * returns at once when sensorEnable is false.
     */
    private void saveSensor(Long tenantId, Long userId, String userName, String invoiceType, String taskType, String code, String message) {
        if(!sensorEnable) {
            return;
        }

        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskType);
        String invoiceTypeDesc = "";
        // An unknown invoice type code leaves the description empty instead of failing.
        InvoiceType invoiceTypeEnum = InvoiceType.fromCode(invoiceType);
        if(null != invoiceTypeEnum){
            invoiceTypeDesc = invoiceTypeEnum.getDesc();
        }

        VerifySensorRecord verifySensorRecord = VerifySensorRecord.builder()
                .verifyType(taskTypeEnum.getName())
                .invoiceType(invoiceTypeDesc)
                .invoiceNum(1)
                .imageStep(1)
                .imageRequestTime(new Date())
                .taxCode(code)
                .taxMessage(message)
                .build();
        imageSensorEvent.verifyEvent(verifySensorRecord, tenantId, userId, userName);
    }
}
