/*
 * Starts an invoice verification task for a stored ticket and returns a queue entry for it.
 * initiate reads the task data from the process context, loading the ticket if it was not passed
 * in, and hands it to handleVerifyTask. handleVerifyTask checks the ticket against the tenant's
 * "ticket_check_content" configuration, which is keyed by invoice type. If the ticket fails any
 * check, the method writes a status through VerifyExecutor.updateVerify and returns null, so no
 * queue entry is built. Otherwise VerifyExecutor.execute submits the task, and the taskId it
 * returns is stored in a TaskQueueEntity.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.initiate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.impl.VerifyExecutor;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCheckContentConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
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
 * Spring bean that serves the three verification task types accepted by validator, with all
 * dependencies injected through the generated constructor.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class VerifyTaskInitiate  implements TaskInitiate {


    private final ConfigService configService;

    private final VerifyExecutor verifyExecutor;

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    private final DictionaryService dictionaryService;

    private final ImageSensorEvent imageSensorEvent;


    private final TicketDetailService ticketDetailService;



    /**
     * Comes from configuration and defaults to false, so saveSensor does nothing unless the
     * property is switched on.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    @Override
    public TaskQueueEntity initiate(ProcessContext context) {

        // The context is expected to hold a TaskVerifyContext; any other payload type fails this
        // cast with a ClassCastException.
        TaskVerifyContext taskVerifyContext = (TaskVerifyContext) context.get();

        if(null == taskVerifyContext) {
            throw new ElephantException("验真任务数据为空，无法发起验真");
        }

        // Ticket data passed in by the caller is used first. Only when it is empty is the ticket
        // loaded by its code and id.
        Map<String, Object> entityMap = taskVerifyContext.getTicketMap();
        if(ValidatorUtil.isEmpty(entityMap)) {
           entityMap = plainEntityServiceWrapper.findOne(taskVerifyContext.getTicketCode(), taskVerifyContext.getTicketId());
        }

        if(ValidatorUtil.isEmpty(entityMap)) {
            throw new ElephantException("任务原单证已不存在，无法发起验真");
        }

        Long purchaserTenantId = MapUtils.getLong(entityMap, EntityMeta.Ticket.PURCHASER_TENANT_ID.code());
        String purchaserTenantCode = MapUtils.getString(entityMap, EntityMeta.Ticket.PURCHASER_TENANT_CODE.code());
        // The ticket's own tenant id must be present, because calling toString on a missing value
        // throws here.
        Long tenantId = Long.valueOf(entityMap.get(EntityMeta.Ticket.TENANT_ID.code()).toString());
        // Verification runs under the purchaser tenant when the ticket has one and falls back to
        // the ticket's tenant otherwise. For example, purchaser 42 and tenant 7 send under 42; no
        // purchaser sends under 7.
        Long sendTenantId = purchaserTenantId!=null?purchaserTenantId:tenantId;
        String invoiceNo = MapUtils.getString(entityMap, EntityMeta.Ticket.INVOICE_NO.code());


        log.info("发票{}验真任务发起租户：{}, {}",invoiceNo, purchaserTenantCode, sendTenantId);
        Long ticketId = Long.valueOf(entityMap.get(EntityMeta.Ticket.ID.code()).toString());

        /**
         * 执行预验真
         */
        JSONObject result = this.handleVerifyTask(sendTenantId, ticketId, entityMap,
                 taskVerifyContext.getImageMap(),taskVerifyContext.getUserId(), taskVerifyContext.getUserName());
        // A null or empty result, or one without a taskId, means verification was skipped or not
        // accepted, so no queue entry is produced.
        if(ValidatorUtil.isEmpty(result) || ValidatorUtil.isEmpty(result.getString("taskId"))) {
            return null;
        }

        //发起验真任务
        TaskQueueEntity taskQueue = new TaskQueueEntity();
        taskQueue.setTaskType(TaskTypeEnum.VERIFY.getType());
        // The queue entry is owned by the ticket's tenant, not by the tenant used for sending.
        taskQueue.setTenantId(tenantId);
        taskQueue.setTaskId(result.getString("taskId"));
        taskQueue.setTargetId(ticketId);
        taskQueue.setCreateUserId(taskVerifyContext.getUserId());
        taskQueue.setCreateUserName(taskVerifyContext.getUserName());
        taskQueue.setCreateTime(new Date());
        return taskQueue;
    }



    /**
     * Returns true for VERIFY, FLIGHT_VERIFY and OFD_VERIFY, so this initiator handles all three
     * task types.
     */
    @Override
    public boolean validator(final TaskTypeEnum taskTypeEnum){
      return TaskTypeEnum.VERIFY == taskTypeEnum || TaskTypeEnum.FLIGHT_VERIFY == taskTypeEnum|| TaskTypeEnum.OFD_VERIFY == taskTypeEnum;
    }


    /**
     * Checks, in order, the configuration list, the invoice type, the config entry for that type,
     * its enabled flag, its optional SpEL expression and its verify fields. The first failing
     * check records a status and returns null. If every check passes, the method submits through
     * VerifyExecutor.
     */
    private JSONObject handleVerifyTask(final Long tenantId, final Long ticketId,
                                    Map<String,Object> ticketMap, Map<String,Object> imageMap, final Long userId, final String userName){

        String taskType =  TaskTypeEnum.VERIFY.getType();

        String tenantCode = MapUtils.getString(ticketMap, EntityMeta.Ticket.TENANT_CODE.code());
        // The value is built from the "env" system property and the tenant code, for example env
        // "test" and tenant "T1" give "imageVerify_test:T1". If the property is unset, the text
        // "null" is used in its place.
        String customerNo = String.format("imageVerify_%s:%s", System.getProperty("env"),tenantCode);

        Map<String,Object> updateMap = new HashMap<>();
        // Every status update and the final execute call receive this map, which clears the
        // ticket's stored check task id.
        updateMap.put(EntityMeta.Ticket.CHECK_TASK_ID.code(),"");


        //查询验真内容的配置
        List<TicketCheckContentConfig> checkContentList = configService.selectDict(tenantId, "ticket_check_content", TicketCheckContentConfig.class);

        // With no configuration at all, the method returns without writing any status to the
        // ticket.
        if(ValidatorUtil.isEmpty(checkContentList)) {
            return null;
        }

        //单证类型编码
        String ticketCode = ticketMap.get(EntityMeta.Ticket.TICKET_CODE.code()).toString();

        // Config entries are keyed by item code. When two entries share a code, the first one is
        // kept.
        Map<String,TicketCheckContentConfig> checkContentMap = checkContentList.stream()
                .collect(Collectors.toMap(TicketCheckContentConfig::getItemCode, config -> config, (k1, k2) -> k1));
        if(null == checkContentMap) {
            verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return null;
        }

        String fileUrl="";
        String fileName ="";

        String invoiceType = ValidatorUtil.isNotEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))?ticketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString():"";

        String type=invoiceType;
        // A ticket with no invoice type cannot be matched to a config entry, so it is marked as
        // not checked.
        if(ValidatorUtil.isEmpty(type)){
            verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return null;
        }

        // Config entries are looked up by invoice type. A missing entry or a disabled one gets the
        // same not-checked status and message.
        if(ValidatorUtil.isEmpty(checkContentMap.get(type))) {
            verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return null;
        }
        TicketCheckContentConfig checkContentItem = checkContentMap.get(type);
        if(!checkContentItem.isCheckVerify()) {
            verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return null;
        }

        /**
         * 表达式
         */
        if(ValidatorUtil.isNotEmpty(checkContentItem.getVerifyExpression())) {
            // A new parser and context are created on each call, so no evaluation state carries
            // over between tickets.
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            // Inside the expression, #obj refers to the raw ticket map.
            context.setVariable("obj", ticketMap);
            // Only plane tickets also get #details, which holds the ticket's detail rows wrapped
            // as JSONObjects.
            if (EntityMeta.TicketPlane.code().equals(ticketCode)){
                context.setVariable("details", ticketDetailService.selectTicketDetail(ticketId, ticketCode).stream().map(item->new JSONObject(item)).collect(Collectors.toList()));
            }
            // The expression must evaluate to a non-null boolean, because the Boolean result is
            // unboxed here.
            boolean verifyExpression = parser.parseExpression(checkContentItem.getVerifyExpression()).getValue(context, Boolean.class);
            if(!verifyExpression) {
                verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
                return null;
            }
        }


        // Reads the configured verify fields out of the ticket through the dictionary service. An
        // empty result means no usable fields.
        JSONObject verifyJson = dictionaryService.getDictionaryJson("ticket_check_content", checkContentItem.getVerifyFields(), ticketMap);
        // A missing field setup uses the DEFAULT status rather than NOT_CHECK, so it stays apart
        // from unsupported tickets.
        if(null == verifyJson || verifyJson.size() == 0) {
            //设为默认值
            verifyExecutor.updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.DEFAULT.getCode(),"当前单证类型验真字段未配置.");
            return null;
        }
        // Invoice type P switches to the flight task type and the "imageFlightVerify_" prefix,
        // while the invoice type passed on stays unchanged.
        if(InvoiceType.P.getCode().equals(type)) {
            taskType = TaskTypeEnum.FLIGHT_VERIFY.getType();
            customerNo = String.format("imageFlightVerify_%s:%s", System.getProperty("env"), tenantCode);
        }
        /**
         * 执行验真
         */
        return verifyExecutor.execute(tenantId, ticketId, ticketCode,updateMap, "",
                "", type,  verifyJson, userId, userName, taskType, customerNo, invoiceType);

    }

    /**
     * OFD变换类型判定
     */
    private String handleOfdType(String type,
                                Map<String,Object> ticketMap, Map<String,Object> imageMap,
                                 Map<String,TicketCheckContentConfig> checkContentMap){

        // Returns "ofd" only when every OFD condition holds and otherwise returns the incoming
        // type unchanged. Without image data there is nothing to test, so the type is kept.
        if(ValidatorUtil.isEmpty(imageMap)){
            return type;
        }

        // An image with no file type is treated as OFD. Only a file type present and not equal to
        // ".ofd", ignoring case, keeps the original type.
        if(ValidatorUtil.isNotEmpty(imageMap.get(EntityMeta.Image.FILE_TYPE.code())) && !".ofd".equalsIgnoreCase(imageMap.get(EntityMeta.Image.FILE_TYPE.code()).toString())){
            return type;
        }

        String newType ="ofd";
        // The "ofd" config entry goes through the same checks as handleVerifyTask: it must exist
        // and be enabled, its expression must pass, and its verify fields must be non-empty.
        // Unlike handleVerifyTask, the expression here gets only #obj and no #details.
        if(ValidatorUtil.isEmpty(checkContentMap.get("ofd"))) {
            return type;
        }
        TicketCheckContentConfig checkContentItem = checkContentMap.get(newType);
        if(!checkContentItem.isCheckVerify()) {
            return type;
        }

        /**
         * 表达式
         */
        if(ValidatorUtil.isNotEmpty(checkContentItem.getVerifyExpression())) {
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", ticketMap);
            boolean verifyExpression = parser.parseExpression(checkContentItem.getVerifyExpression()).getValue(context, Boolean.class);
            if(!verifyExpression) {
                return type;
            }
        }
        JSONObject verifyJson = dictionaryService.getDictionaryJson("ticket_check_content", checkContentItem.getVerifyFields(), ticketMap);
        if(null == verifyJson || verifyJson.size() == 0) {
            return type;
        }
        return newType;

    }

    private void saveSensor(final Long tenantId, final Long userId, final String userName,  final String invoiceType,
                            final String taskType, final String code, final String message){
        // Unboxing sensorEnable relies on the property default keeping it non-null.
        if(!sensorEnable) {
            return;
        }
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskType);

        String invoiceTypeDesc = "";
        // An invoice type code that is not recognised leaves the description as an empty string
        // instead of failing.
        InvoiceType invoiceTypeEnum = InvoiceType.fromCode(invoiceType);
        if(null != invoiceTypeEnum) {
            invoiceTypeDesc = invoiceTypeEnum.getDesc();
        }

        // Each record counts one invoice at step one, stamped with the current time, and carries
        // the result code and message given by the caller.
        VerifySensorRecord verifySensorRecord = VerifySensorRecord.builder()
                .verifyType(taskTypeEnum.getName())
                .invoiceType(invoiceTypeDesc)
                .invoiceNum(1)
                .imageStep(1)
                .imageRequestTime(new Date())
                .taxCode(code)
                .taxMessage(message)
                .build();
        imageSensorEvent.verifyEvent(verifySensorRecord, tenantId,userId,userName);
    }
}
