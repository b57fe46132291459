/*
 * Records tenant identity and named key/value log points in xlog's LogContext, so that later log
 * output from the same context can carry them. The attachTenantInfo overloads build a TenantInfo.
 * Every other method derives one key, or a pair of keys, and passes the value to
 * LogContext.setLogPoint, either directly or through attachLogPoint. Iterable inputs are joined
 * with "-" after dropping blank or null entries. A few methods skip blank or null input instead of
 * writing a point.
 */
package com.calnelor.elephant.image.core.business.util;

import com.google.common.base.Joiner;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.config.invoiceplain.InvoicePart;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.MultipurposeTicketModel;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.TenantInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers and no state; all context lives in LogContext.
 */
public class LogUtil {

    public static void attachTenantInfo(@NotNull Long tenantId, @NotNull String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setTenantId(tenantId.toString());
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    public static void attachTenantInfo(@NotNull String tenantId, @NotNull String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setTenantId(tenantId);
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    /**
     * The new TenantInfo carries only the code; its tenant id is never set by this overload.
     */
    public static void attachTenantInfo(@NotNull String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    /**
     * Reads taskType.getName(), so a null taskType throws NullPointerException.
     */
    public static void attachTaskType(TaskTypeEnum taskType) {
        LogContext.setLogPoint("taskType_cn", taskType.getName());
    }

    public static void attachUserNotFound(String userCode) {
        LogContext.setLogPoint("userCodeNotFound", userCode);
    }

    public static void attachPurchaserTaxNoNotFound(String purchaserTaxNo) {
        LogContext.setLogPoint("purchaserNotFound", purchaserTaxNo);
    }

    public static void attachTenantIdNotFound(Long tenantId) {
        LogContext.setLogPoint("tenantIdNotFound", tenantId);
    }

    public static void attachBillCode(String billCode) {
        LogContext.setLogPoint("billCode", billCode);
    }

    public static void attachError(String error) {
        LogContext.setLogPoint("error", error);
    }

    public static void attachInfo(String info) {
        LogContext.setLogPoint("info", info);
    }

    public static void attachCheckResult(String checkResult) {
        LogContext.setLogPoint("checkResult", checkResult);
    }

    public static void attachCheckResultCost(String checkResultCost) {
        LogContext.setLogPoint("checkResultCost", checkResultCost);
    }

    public static void attachInvoiceCode(String invoiceCode) {
        LogContext.setLogPoint("invoiceCode", invoiceCode);
    }

    public static void attachInvoiceNo(String invoiceNo) {
        LogContext.setLogPoint("invoiceNo", invoiceNo);
    }

    /**
     * A null iterable becomes empty and blank entries are filtered out, so ["A", " ", null, "B"]
     * gives "A-B" and null gives "".
     */
    public static void attachInvoiceNos(Iterable<String> invoiceNos) {
        LogContext.setLogPoint("invoiceNos",
                Joiner.on("-").join(IterableUtils.filteredIterable(IterableUtils.emptyIfNull(invoiceNos),
                        invoiceNo -> StringUtils.isNoneBlank(invoiceNo))));
    }

    public static void attachTicketCodes(Iterable<String> ticketCodes) {
        LogContext.setLogPoint("ticketCodes",
                Joiner.on("-").join(IterableUtils.filteredIterable(IterableUtils.emptyIfNull(ticketCodes),
                        ticketCode -> StringUtils.isNoneBlank(ticketCode))));
    }

    public static void attachDirectoryConfigs(Iterable<String> directoryConfigs) {
        LogContext.setLogPoint("directoryConfigs",
                Joiner.on("-").join(IterableUtils.filteredIterable(IterableUtils.emptyIfNull(directoryConfigs),
                        directoryConfig -> StringUtils.isNoneBlank(directoryConfig))));
    }

    public static void attachDirectoryConfig(String directoryConfig) {
        LogContext.setLogPoint("directoryConfig", directoryConfig);
    }

    public static void attachSendMoreOne(boolean moreThanOne) {
        LogContext.setLogPoint("moreThanOne", moreThanOne);
    }

    /**
     * The parameter order is number then code, and the method writes the same two keys as
     * attachInvoiceCode and attachInvoiceNo.
     */
    public static void attachInvoice(String invoiceNo, String invoiceCode) {
        LogContext.setLogPoint("invoiceCode", invoiceCode);
        LogContext.setLogPoint("invoiceNo", invoiceNo);
    }

    public static void attachTicketCode(String ticketCode) {
        LogContext.setLogPoint("ticketCode", ticketCode);
    }

    public static void attachInvoiceType(String invoiceType) {
        LogContext.setLogPoint("invoiceType", invoiceType);
    }

    public static void attachBillDataStatus(String billDataStatus) {
        LogContext.setLogPoint("billDataStatus", billDataStatus);
    }

    public static void attachOcrMills(long ocrMills) {
        LogContext.setLogPoint("ocrMills", ocrMills);
    }

    public static void attachOcrTaskId(String ocrTaskId) {
        LogContext.setLogPoint("ocrTaskId", ocrTaskId);
    }

    public static void attachIsOcrTimeout(boolean isOcrTimeout) {
        LogContext.setLogPoint("isOcrTimeout", isOcrTimeout);
    }

    public static void attachOcrStatus(Integer ocrStatus) {
        LogContext.setLogPoint("ocrStatus", ocrStatus);
    }

    public static void attachOcrCode(String ocrCode) {
        // A blank code returns early, so no ocrCode point is written at all.
        if (StringUtils.isBlank(ocrCode)) return;
        LogContext.setLogPoint("ocrCode", ocrCode);
    }

    public static void attachVerifyMills(long verifyMills) {
        LogContext.setLogPoint("verifyMills", verifyMills);
    }

    public static void attachVerifyTaskId(String verifyTaskId) {
        LogContext.setLogPoint("verifyTaskId", verifyTaskId);
    }

    public static void attachIsVerifyTimeout(boolean isVerifyTimeout) {
        LogContext.setLogPoint("isVerifyTimeout", isVerifyTimeout);
    }

    public static void attachTransformMills(long transformMills) {
        LogContext.setLogPoint("transformMills", transformMills);
    }

    public static void attachTransformTimeout(boolean transformTimeout) {
        LogContext.setLogPoint("transformTimeout", transformTimeout);
    }

    public static void attachTransformTaskId(String transformTaskId) {
        LogContext.setLogPoint("transformTaskId", transformTaskId);
    }

    public static void attachTransformStatus(Integer transformStatus) {
        LogContext.setLogPoint("transformStatus", transformStatus);
    }

    public static void attachTransformCode(String transformCode) {
        LogContext.setLogPoint("transformCode", transformCode);
    }

    public static void attachVerifyResult(boolean verifyResult) {
        LogContext.setLogPoint("verifyResult", verifyResult);
    }

    public static void attachOnlyCheckRepeat(boolean onlyCheckRepeat) {
        LogContext.setLogPoint("onlyCheckRepeat", onlyCheckRepeat);
    }

    public static void attachBacklogMills(long backlogMills) {
        LogContext.setLogPoint("backlogMills", backlogMills);
    }

    public static void attachSaveCount(long saveCount) {
        LogContext.setLogPoint("saveCount", saveCount);
    }

    public static void attachIsCompareModule(boolean isCompareModule) {
        LogContext.setLogPoint("isCompareModule", isCompareModule);
    }

    public static void attachIsCleanData(InvoicePart invoicePart, boolean isCleanData) {
        // The key ends with the enum constant name, so a part named HEADER gives
        // "isCleanDataHEADER". A null invoicePart throws NullPointerException.
        LogContext.setLogPoint("isCleanData" + invoicePart.name(), isCleanData);
    }

    public static void attachPublic(IsPublic isPublic) {
        // A null value is ignored. Otherwise the point reads "code-desc", e.g. code 1 and desc
        // "yes" give "1-yes".
        if (isPublic == null) return;
        attachLogPoint("isPublic", isPublic.getCode() + "-" + isPublic.getDesc());
    }

    public static void attachIsMultiPurposeTicket(boolean isMultipurposeTicket) {
        LogContext.setLogPoint("isMultipurposeTicket", isMultipurposeTicket);
    }

    public static void attachMultipurposeModel(MultipurposeTicketModel multipurposeTicketModel) {
        // Unlike attachPublic there is no null check, so a null model throws NullPointerException.
        attachLogPoint("multipurposeTicketModel", multipurposeTicketModel.getDesc());
    }

    public static void attachMultipurposeBalanceAmountChanged(BigDecimal beforeBalanceAmount, BigDecimal afterBalanceAmount, List<Long> ticketIds) {
        // Both amounts are concatenated through toString, e.g. 100.00 and 80.00 give
        // "100.00->80.00". A null amount prints as "null".
        LogContext.setLogPoint("multiBalance", beforeBalanceAmount + "->" + afterBalanceAmount);
        // The id point is written only for a non-empty list. Guava's Joiner throws
        // NullPointerException on a null element, because nulls are not filtered here.
        if (CollectionUtils.isNotEmpty(ticketIds)) {
            LogContext.setLogPoint("multiBalanceIds", Joiner.on("-").join(ticketIds));
        }
    }

    public static void attachMultipurposeUsedAmountChanged(BigDecimal beforeUsedAmount, BigDecimal afterUsedAmount, Long ticketId) {
        LogContext.setLogPoint("multiUsed", beforeUsedAmount + "->" + afterUsedAmount);
        LogContext.setLogPoint("multiUsedId", ticketId);
    }

    public static void attachBatchTaskInfo(String channelCode, int batchAverageSeconds, int taskAverageSeconds) {
        // The channel code becomes part of both keys, e.g. "wx" yields "batchSeconds_wx" and
        // "taskSeconds_wx", so each channel keeps its own pair of points.
        LogContext.setLogPoint(String.format("batchSeconds_%s", channelCode), batchAverageSeconds);
        LogContext.setLogPoint(String.format("taskSeconds_%s", channelCode), taskAverageSeconds);
    }

    public static void attachBatchTaskNos(Iterable<Long> batchTaskNos) {
        // Null ids are filtered before joining, so [3, null, 7] gives "3-7".
        LogContext.setLogPoint("batchTaskNos",
                Joiner.on("-").join(IterableUtils.filteredIterable(IterableUtils.emptyIfNull(batchTaskNos),
                        batchTaskNo -> Objects.nonNull(batchTaskNo))));
    }

    public static void attachEnableFlow(String flowBatchNo, String flowQueue) {
        // Delegating means a blank batch number writes no flowBatchNo point, while flowQueue is
        // written regardless.
        attachFlowBatchNo(flowBatchNo);
        LogContext.setLogPoint("flowQueue", flowQueue);
    }

    public static void attachIsEnableFlow(boolean isEnableFlow) {
        LogContext.setLogPoint("isEnableFlow", isEnableFlow);
    }

    public static void attachFlowBatchNo(String flowBatchNo) {
        if (StringUtils.isBlank(flowBatchNo)) return;
        LogContext.setLogPoint("flowBatchNo", flowBatchNo);
    }

    public static boolean attachApolloConfig(String key, Object value) {
        // Only the text after the last dot is kept, so "a.b.timeout" gives "apollo-timeout". A key
        // with no dot gives "apollo-" because substringAfterLast returns an empty string. The
        // boolean from setLogPoint is returned unchanged.
        String apolloKey = String.format("apollo-%s", StringUtils.substringAfterLast(key, "."));
        return LogContext.setLogPoint(apolloKey, value);
    }

    public static boolean attachApolloMatch(String key) {
        // Uses the same suffix rule as attachApolloConfig but with a "match-" prefix and a fixed
        // value of true.
        String apolloKey = String.format("match-%s", StringUtils.substringAfterLast(key, "."));
        return LogContext.setLogPoint(apolloKey, true);
    }

    public static void attachMqSource(String source) {
        attachLogPoint("source", source);
    }

    /**
     * 添加自定义日志点
     *
     * @param key   日志点KEY
     * @param value 日志点VALUE
     */
    public static boolean attachLogPoint(String key, Object value) {
        // This is the general pass-through used by attachPublic, attachMultipurposeModel and
        // attachMqSource. Callers can use it for keys that have no dedicated helper.
        return LogContext.setLogPoint(key, value);
    }
}
