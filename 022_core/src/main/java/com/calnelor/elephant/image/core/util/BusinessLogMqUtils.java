/*
 * Records status changes of bills and of tickets as business log messages and publishes them to
 * the "businessLogQueue" direct exchange through MQUtils, with the tenant code taken from
 * MultiOQSUtil in a "tenantCode" header. Each entry point first drops calls where the status does
 * not really change, then builds a change description of the form "old name>new name" from the
 * status enums. A bill moving to the delete-success status deletes its logs through
 * BusinessLogFacade instead of publishing. Failures are logged, never thrown to the caller.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.facade.application.calculate.businesslog.BusinessLogFacade;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.BusinessLogType;
import com.calnelor.imagesaas.entity.BusinessLog;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessLogMqUtils {

    /**
     * Used only to delete a bill's logs by bill id when the new status is the delete-success code.
     */
    @Autowired
    BusinessLogFacade businessLogFacade;
    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessLogMqUtils.class);
    @Autowired
    private MQUtils rabbitmqUtils;
    @Autowired
    private MultiOQSUtil multiOQSUtil;

    /**
     *单据级别状态记录
     */
    public void addBillLog(Long tenant, Long billId, String billCode, Integer origStatus, Integer newStatus, String operatorName, String remark) {
        // Created before the try so the catch block can serialize whatever fields were already
        // set.
        BusinessLog businessLog = new BusinessLog();
        // The gate below returns when either status is null, except a first entry with no original
        // status and a new status of TO_BE_SUBMIT; for example (null, TO_BE_SUBMIT) passes, while
        // (null, any other code) and (some code, null) return.
        try {
            //插入
            if ((origStatus == null || newStatus == null) && !(origStatus == null && newStatus != null && BillDataStatusEnum.TO_BE_SUBMIT.getCode().intValue() == newStatus.intValue())) {
                return;
            }
            // Past the first gate newStatus is never null, so the unboxing here is fine; an
            // unchanged status writes nothing.
            if (origStatus != null && origStatus.intValue() == newStatus.intValue()) {
                return;
            }
            // A null tenant stays null instead of becoming the string "null".
            businessLog.setTenant(tenant == null ? null : String.valueOf(tenant));
            businessLog.setBusinessType(BusinessLogType._2.getCode());
            businessLog.setBusinessId(billId);
            businessLog.setBusinessCode(billCode);
            StringBuffer changeDescBuffer = new StringBuffer();
            // Unknown status codes still store the raw code, but add an empty name to the
            // description.
            if (ValidatorUtil.isNotEmpty(origStatus)) {
                businessLog.setOrigStatus(String.valueOf(origStatus));
                BillDataStatusEnum origBillDataStatusEnum = BillDataStatusEnum.fromCode(origStatus);
                changeDescBuffer.append(origBillDataStatusEnum != null ? origBillDataStatusEnum.getName() : "");
            }
            if (ValidatorUtil.isNotEmpty(newStatus)) {
                // Deletion returns before any message is sent, so no log entry records the delete
                // itself.
                if (ExtStatusEnum.DELETE_SUCCESS.getCode().intValue() == newStatus.intValue()) {
                    businessLogFacade.deleteById(billId);
                    return;
                } else {
                    if (ValidatorUtil.isNotEmpty(origStatus)) {
                        changeDescBuffer.append(">");
                    }
                    businessLog.setNewStatus(String.valueOf(newStatus));
                    BillDataStatusEnum newBillDataStatusEnum = BillDataStatusEnum.fromCode(newStatus);
                    changeDescBuffer.append(newBillDataStatusEnum != null ? newBillDataStatusEnum.getName() : "");
                }
            }
            // An empty operator is stored as "-".
            if (ValidatorUtil.isEmpty(operatorName)) {
                businessLog.setOperatorName("-");
            } else {
                businessLog.setOperatorName(operatorName);
            }
            businessLog.setRemark(remark);
            businessLog.setChangeDesc(changeDescBuffer.toString());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenant));
            // The tenant code is resolved on every call; if the lookup throws, the catch below
            // logs and nothing is sent.
            rabbitmqUtils.sendByDirectExchange("businessLogQueue", businessLog, headers);
        } catch (Exception e) {
            // The message holds only the fields set before the failure.
            LOGGER.error("单据全周期日志记录失败 businessLog：{} ，异常原因：{}", JSONObject.toJSONString(businessLog), e);
        }
    }

    /**
     *单证级别状态记录
     */
    public void addTicketLog(Long tenant, Long imageId, String backStatus, Integer origStatus, Integer newStatus, String operatorName, String remark) {
        // Built outside the try so the catch can log its partial state.
        BusinessLog businessLog = new BusinessLog();
        // Unlike bills, a ticket needs both statuses; any null returns with nothing sent.
        try {
            //插入
            if (origStatus == null || newStatus == null) {
                return;
            }
            //单证上传时回传成功则默认开票状态为回传
            Integer newOrigStatus = CommitStatusEnum.NO.getCode().intValue() == origStatus.intValue() && ValidatorUtil.isNotEmpty(backStatus) && BackStatus._1.getCode().equals(backStatus) ? CommitStatusEnum.RETURN.getCode() : origStatus;
            // With origStatus = NO, backStatus equal to BackStatus._1's code and newStatus =
            // RETURN, the effective original becomes RETURN, the two match and nothing is logged;
            // with any other backStatus the NO>RETURN change is logged.
            if (newOrigStatus.intValue() == newStatus.intValue()) {
                return;
            }
            // Same shape as the bill log but with BusinessLogType._1, the image id as business id,
            // and no business code.
            businessLog.setTenant(tenant == null ? null : String.valueOf(tenant));
            businessLog.setBusinessType(BusinessLogType._1.getCode());
            businessLog.setBusinessId(imageId);
            StringBuffer changeDescBuffer = new StringBuffer();
            // The stored original status is the adjusted one, so the description shows RETURN
            // rather than NO in the case above.
            if (ValidatorUtil.isNotEmpty(newOrigStatus)) {
                businessLog.setOrigStatus(String.valueOf(newOrigStatus));
                CommitStatusEnum origCommitStatusEnum = CommitStatusEnum.fromCode(newOrigStatus);
                changeDescBuffer.append(origCommitStatusEnum != null ? origCommitStatusEnum.getName() : "");
            }
            if (ValidatorUtil.isNotEmpty(newStatus)) {
                if (ValidatorUtil.isNotEmpty(newOrigStatus)) {
                    changeDescBuffer.append(">");
                }
                businessLog.setNewStatus(String.valueOf(newStatus));
                CommitStatusEnum newCommitStatusEnum = CommitStatusEnum.fromCode(newStatus);
                changeDescBuffer.append(newCommitStatusEnum != null ? newCommitStatusEnum.getName() : "");
            }
            if (ValidatorUtil.isEmpty(operatorName)) {
                businessLog.setOperatorName("-");
            } else {
                businessLog.setOperatorName(operatorName);
            }

            businessLog.setRemark(remark);
            businessLog.setChangeDesc(changeDescBuffer.toString());
            // The header carries the tenant code resolved from the tenant id, as in addBillLog.
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenant));
            rabbitmqUtils.sendByDirectExchange("businessLogQueue", businessLog, headers);
        } catch (Exception e) {
            // Exceptions are swallowed, so callers cannot tell whether the message was sent.
            LOGGER.error("单证全周期日志记录失败 businessLog：{} ，异常原因：{}", JSONObject.toJSONString(businessLog), e);
        }
    }

}
