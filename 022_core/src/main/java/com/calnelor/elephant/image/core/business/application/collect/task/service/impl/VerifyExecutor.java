/*
 * Sends a ticket to an external verification service and writes the outcome into the ticket's
 * check fields. execute and execute2 follow the same path. They copy verifyJson into a
 * VerifyRequest and stamp it with tenant and customer. They call the flight, invoice or (execute2
 * only) OFD endpoint, map the response code into the caller's updateMap, and save that map with
 * one updateById. Both also fill the CollectHolder context reported for the VERIFY event. No
 * response means a FAILED write and a null return; otherwise the result holds taskType and taskId.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.enums.VerifyResultEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.support.CollectHolder;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.enums.AppInfoEnum;
import com.calnelor.general.utils.enums.StatusEnum;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Slf4j
@AllArgsConstructor
@Component
public class VerifyExecutor {
    private final VerifyService verifyService;
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    /**
     * Read only on execute's unparseable-response path, to decide whether a multipurpose ticket's
     * amounts must be reset.
     */
    private final ConfigSettingsService configSettingsService;

    /**
     * 执行验真
     *
     * @param tenantId      租户id
     * @param ticketId      票据id
     * @param ticketCode    票据代码
     * @param updateMap     验真要更新的数据
     * @param fileUrl       文件url（OFD单证使用）
     * @param fileName      文件名称（OFD单证使用）
     * @param type          类型：发票，机票，OFD
     * @param verifyJson    验真封装数据
     * @param userId        用户id
     * @param userName      用户名称
     * @param taskType      任务类型
     * @param customerNo    客户号
     * @param invoiceType   发票类型编码
     * @return 含taskType和taskId的结果，发送失败时为null
     */
    @Collect(
            eventName = EventSimpleName.VERIFY,
            appInfo = AppInfoEnum.IMAGE_SERVICE
    )
    public JSONObject execute(Long tenantId, Long ticketId, String ticketCode, Map<String, Object> updateMap, String fileUrl, String fileName, String type, JSONObject verifyJson, Long userId, String userName,String taskType,String customerNo,String invoiceType){
        // The collect context is filled before any work, so even the early null return reports
        // tenant and user.
        CollectHolder.put(CollectHolder.get().tenantId(GeneralUtil.asString(tenantId)).userUniqId(GeneralUtil.asString(userId)).userName(userName));
        // Round-trips through a JSON string to build a separate typed request; the setters below
        // change that object, not verifyJson.
        VerifyRequest verifyRequest = JSONObject.parseObject(verifyJson.toJSONString(), VerifyRequest.class);
        verifyRequest.setTenantCode(tenantId.toString());
        verifyRequest.setCustomerNo(customerNo);
        String response = "";
        try{
            // Only the InvoiceType.P code goes to flight verification. Every other type, "ofd"
            // included, goes to invoice verification in this method.
            if (InvoiceType.P.getCode().equals(type)) {
                if (ValidatorUtil.isEmpty(verifyRequest.getInvoiceNo())) {
                    // Flight verification needs an invoice number, so the ticket id stands in when
                    // none was supplied.
                    verifyRequest.setInvoiceNo(ticketId.toString());
                }
                response = verifyService.flightVerifyRequest(tenantId, verifyRequest);
            } else {
                // The invoice endpoint receives the amount without tax as its amount.
                verifyRequest.setAmount(verifyRequest.getAmountWithoutTax());
                response = verifyService.invoiceVerifyRequest(tenantId, verifyRequest);
            }
        }catch (ElephantException e){
            response = null;
        }


        // Without a response the ticket is saved as FAILED with a retry message and retry
        // solution. The event is marked failed and null is returned, so the caller gets no task
        // result.
        if (ValidatorUtil.isEmpty(response)) {
            String message = "发送验真失败，服务未响应请稍后重试.";
            String solution = "请点击重新验真按钮，重新发起验真";
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "发送验真失败，服务未响应请稍后重试.",
                    "请点击重新验真按钮，重新发起验真");
            CollectHolder.put(CollectHolder.get().addInvoice(type, verifyRequest.getInvoiceCode(), verifyRequest.getInvoiceNo()).addErrors("发送验真失败，服务未响应请稍后重试.").status(StatusEnum.FAILED.getValue().toString()));
            return null;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();

            String taskId = "";
            JSONObject jsonObject = JSONObject.parseObject(response);
            JSONObject result = new JSONObject();
            // A response that does not parse to an object with a code skips the code mapping and
            // goes to the else branch, which stores the raw text as the remark.
            if (null != jsonObject && jsonObject.getString("code") != null) {
                VerifyResultEnum resultEnum = VerifyResultEnum.fromCode(jsonObject.getString("code"));
                // Only code TXWRVC0001 moves the ticket to CHECKING and yields a task id; any
                // other code is saved as FAILED.
                if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.CHECKING.getCode());
                    // For "ofd" the task id is nested, as in {"result":{"taskId":"t1"}}, which
                    // gives "t1". Otherwise result holds the id directly, so {"result":"t1"} also
                    // gives "t1".
                    if ("ofd".equals(type)) {
                        JSONObject subJson = jsonObject.getJSONObject("result");
                        if (ValidatorUtil.isNotEmpty(subJson)) {
                            taskId = subJson.getString("taskId");
                        }
                    } else {
                        taskId = jsonObject.getString("result");
                    }
                    updateMap.put(EntityMeta.Ticket.CHECK_TASK_ID.code(), taskId);
                    verifyService.initVerifyCacheTag(ticketId);
                } else {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.FAILED.getCode());
                    updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), "请点击编辑修改，保证和发票上一致");
                    // Flight tickets whose code maps to a known VerifyResultEnum get that enum's
                    // flight solution instead of the generic edit hint. Unknown codes keep the
                    // generic hint.
                    if (InvoiceType.P.getCode().equals(type)&&resultEnum!=null) {
                        updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), resultEnum.getFlightSolution());
                    }
                }
                // Remark, checking user and request time are written for every coded response,
                // accepted or not.
                updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), jsonObject.getString("message"));
                updateMap.put(EntityMeta.Ticket.CHECK_USER_ID.code(), userId);
                updateMap.put(EntityMeta.Ticket.CHECK_USER_NAME.code(), userName);
                updateMap.put(EntityMeta.Ticket.CHECK_REQUEST_TIME.code(), System.currentTimeMillis());
                // Runs last so it overrides the status, solution and remark set above. A CD
                // invoice type answered with TXWRVC0400 becomes NOT_CHECK, with its solution
                // cleared through EmptyValue.
                if (InvoiceType.CD.getCode().equals(invoiceType) && resultEnum == VerifyResultEnum.TXWRVC0400) {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.NOT_CHECK.getCode());
                    updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), EmptyValue.emptyValue);
                    updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), "当前单证类型不支持验真.");
                }
            } else {
                updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.FAILED.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), "发送验真失败：" + response);
                updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), "请点击重新验真按钮，重新发起验真");
                //手工拆分  验真失败，单证信息回退
                Integer isMultipurposeTicket = configSettingsService.select(tenantId,EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(),Integer.class, YesOrNoEnum.NO.getCode());
                // For tenants with multipurpose tickets enabled, a TicketInvoice ticket has its
                // used and balance amounts set to 0, undoing the manual split after the failed
                // send.
                if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)&&(EntityMeta.TicketInvoice.code().equals(ticketCode))) {
                    updateMap.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                    updateMap.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), 0);
                }
            }
            // One write carries every field gathered above. taskId is still "" unless the code was
            // TXWRVC0001.
            plainEntityServiceWrapper.updateById(ticketCode, ticketId, updateMap);
            result.put("taskType", taskType);
            result.put("taskId", taskId);
            // SUCCESS here means a response arrived, even when its code was a verification
            // failure.
            CollectHolder.put(CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS.getValue().toString()).addInvoice(type, verifyRequest.getInvoiceCode(), verifyRequest.getInvoiceNo()));
            return result;

    }


    /**
     * Same flow as execute, plus an OFD branch that uploads the file content. It leaves out the
     * ElephantException catch, the verify cache tag, the flight-specific solution and the
     * multipurpose amount reset. Its no-response failure stores no solution.
     */
    @Collect(
            eventName = EventSimpleName.VERIFY,
            appInfo = AppInfoEnum.IMAGE_SERVICE
    )
    public JSONObject execute2(Long tenantId, Long ticketId, String ticketCode, Map<String, Object> updateMap, String fileUrl, String fileName, String type, JSONObject verifyJson, Long userId, String userName,String taskType,String customerNo,String invoiceType){
        CollectHolder.put(CollectHolder.get().tenantId(GeneralUtil.asString(tenantId)).userUniqId(GeneralUtil.asString(userId)).userName(userName));
        VerifyRequest verifyRequest = JSONObject.parseObject(verifyJson.toJSONString(), VerifyRequest.class);
        verifyRequest.setTenantCode(tenantId.toString());
        verifyRequest.setCustomerNo(customerNo);
        String response = "";
        // getOfdBase64 returning true means it has already saved the ticket as FAILED, so nothing
        // is sent and null is returned.
        if ("ofd".equals(type)) {
            if (getOfdBase64(ticketId, ticketCode, updateMap, fileUrl, verifyRequest)) {
                return null;
            }
            if (ValidatorUtil.isEmpty(verifyRequest.getInvoiceNo())) {
                verifyRequest.setInvoiceNo(ticketId.toString());
            }
            // fileName is passed only to the OFD endpoint; the other endpoints never see it.
            response = verifyService.ofdVerifyRequest(tenantId, verifyRequest, fileName);
        } else if (InvoiceType.P.getCode().equals(type)) {
            if (ValidatorUtil.isEmpty(verifyRequest.getInvoiceNo())) {
                verifyRequest.setInvoiceNo(ticketId.toString());
            }
            response = verifyService.flightVerifyRequest(tenantId, verifyRequest);
        } else {
            verifyRequest.setAmount(verifyRequest.getAmountWithoutTax());
            response = verifyService.invoiceVerifyRequest(tenantId, verifyRequest);
        }

        if (ValidatorUtil.isEmpty(response)) {
            String message = "发送验真失败，服务未响应请稍后重试.";
            // The five-argument overload passes a null solution, so no solution field is written
            // here.
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "发送验真失败，服务未响应请稍后重试.");
            CollectHolder.put(CollectHolder.get().addInvoice(type, verifyRequest.getInvoiceCode(), verifyRequest.getInvoiceNo()).addErrors("发送验真失败，服务未响应请稍后重试.").status(StatusEnum.FAILED.getValue().toString()));
            return null;
        }
        String taskId = "";
        Stopwatch stopwatch = Stopwatch.createStarted();
            JSONObject jsonObject = JSONObject.parseObject(response);
            JSONObject result = new JSONObject();
            if (null != jsonObject && jsonObject.getString("code") != null) {
                VerifyResultEnum resultEnum = VerifyResultEnum.fromCode(jsonObject.getString("code"));
                if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.CHECKING.getCode());
                    if ("ofd".equals(type)) {
                        JSONObject subJson = jsonObject.getJSONObject("result");
                        if (ValidatorUtil.isNotEmpty(subJson)) {
                            taskId = subJson.getString("taskId");
                        }
                    } else {
                        taskId = jsonObject.getString("result");
                    }
                    updateMap.put(EntityMeta.Ticket.CHECK_TASK_ID.code(), taskId);
                } else {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.FAILED.getCode());
                    updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), "请点击编辑修改，保证和发票上一致");
                }
                updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), jsonObject.getString("message"));
                updateMap.put(EntityMeta.Ticket.CHECK_USER_ID.code(), userId);
                updateMap.put(EntityMeta.Ticket.CHECK_USER_NAME.code(), userName);
                updateMap.put(EntityMeta.Ticket.CHECK_REQUEST_TIME.code(), System.currentTimeMillis());
                if (InvoiceType.CD.getCode().equals(invoiceType) && resultEnum == VerifyResultEnum.TXWRVC0400) {
                    updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.NOT_CHECK.getCode());
                    updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), EmptyValue.emptyValue);
                    updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), "当前单证类型不支持验真.");
                }
            } else {
                updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.FAILED.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), "发送验真失败：" + response);
                    // The raw response text follows the failure prefix so the remark shows what
                    // came back.
                    updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), "请点击重新验真按钮，重新发起验真");
            }
            plainEntityServiceWrapper.updateById(ticketCode,ticketId, updateMap);
            result.put("taskType", taskType);
            result.put("taskId", taskId);
            CollectHolder.put(CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS.getValue().toString()).addInvoice(type, verifyRequest.getInvoiceCode(), verifyRequest.getInvoiceNo()));
            return result;
    }


    /**
     * Downloads the OFD file, base64-encodes the whole content in memory and stores it on the
     * request as ofdEncode. It returns true when it failed and has already written a FAILED status
     * with a reason, and false when the request is ready to send. An empty URL or any exception
     * while reading counts as failure.
     */
    private boolean getOfdBase64(Long ticketId, String ticketCode, Map<String, Object> updateMap, String fileUrl, VerifyRequest verifyRequest) {
        if (ValidatorUtil.isEmpty(fileUrl)) {
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "ofd文件地址空.");
            return true;
        }
        InputStream input = null;
        try {
            input = HttpUtils.doGetInputStream(fileUrl);
            byte[] bytes = StreamUtils.copyToByteArray(input);
            verifyRequest.setOfdEncode(Base64.getEncoder().encodeToString(bytes));
        } catch (Exception e) {
            log.error("获取ofd文件base64异常：{}", e.getMessage());
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "获取ofd文件base64异常.");
            return true;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Convenience overload with no solution, so any solution already in updateMap is left as it
     * is.
     */
    public void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus, String checkRemark) {
        updateVerify(ticketId, ticketCode, updateMap, checkStatus, checkRemark, null);
    }

    public void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus, String checkRemark, String checkSolution) {
        updateMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), checkStatus);
        updateMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), checkRemark);
        // A null or empty solution is skipped rather than written, so it never blanks the field.
        if (ValidatorUtil.isNotEmpty(checkSolution)) {
            updateMap.put(EntityMeta.Ticket.CHECK_SOLUTION.code(), checkSolution);
        }
        // Saves every entry in updateMap, including fields the caller put there before this call,
        // not just the status and remark.
        plainEntityServiceWrapper.updateById(ticketCode, ticketId, updateMap);
    }


}
