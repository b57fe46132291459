/*
 * Posts ticket lists and bill-ticket lists as JSON to two configured HTTP endpoints and returns
 * the raw response text. Both methods follow the same steps. They store the tenant id and number
 * through MyThreadLocal.setObject, which returns a MainHeader, and record the target URL on it. If
 * the URL is blank they return a message instead of calling; otherwise they serialize the list
 * with fastjson and POST it. @LogApi registers each method under its methodCode in the
 * StartupListener registry. Any exception is logged and rethrown wrapped in ElephantException.
 */
package com.calnelor.elephant.basecommon.openapi;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 提供给Image相关的接口
 *
 */
@Component
public class OpenapiImageUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OpenapiSettings openapiSettings;

    /**
     * 推送个人单证信息至SAP
     *
     * @param tenantId
     * @param ticketList
     * @param number
     * @return
     */
    @LogApi(methodCode = "syncTicketInfoForSAP", methodDescription = "推送个人单证数据同步SAP",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncTicketInfoForSAP(Long tenantId, List<Map<String, Object>> ticketList, String number) {
        try {
            // The header gets the URL before the blank check, so even the early-return path leaves
            // the tenant id, number and URL recorded on it.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, number);
            mainHeader.setMethodUrl(openapiSettings.getTicketInfoSyncUrl());

            // A blank URL is not thrown as an error: the caller receives this message string as
            // the return value, in the same form as a real response body.
            if (StringHelp.safeIsEmpty(openapiSettings.getTicketInfoSyncUrl())) {
                return "推送个人单证数据同步SAP失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // The list is serialized here for the debug log and again for the request body, giving
            // the same JSON both times; an empty list posts "[]".
            String param = JSON.toJSONString(ticketList);
            logger.debug("推送个人单证数据同步SAP，租户ID：{}，请求地址：{}，入参：{}",
                    tenantId, openapiSettings.getTicketInfoSyncUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiSettings.getTicketInfoSyncUrl(), headers,
                    JSON.toJSONString(ticketList));
            logger.debug("推送个人单证数据同步SAP，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // The body text from doJsonPost is returned unchanged; this method neither parses nor
            // checks it.
            return responseStr;
        } catch (Exception e) {
            logger.error("推送个人单证数据同步SAP异常：{}", e.getMessage());
            // The error log keeps only e.getMessage(); the full stack trace travels as the cause
            // of the rethrown ElephantException.
            throw new ElephantException("推送个人单证数据同步SAP异常", e);
        }
    }

    /**
     * 推送单据及单证数据同步SAP
     *
     * @param tenantId
     * @param billTicketList
     * @param number
     * @return
     */
    @LogApi(methodCode = "syncBillInvoiceForSAP", methodDescription = "推送单据及单证数据同步SAP",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncBillInvoiceForSAP(Long tenantId, List<Map<String, Object>> billTicketList, String number) {
        // Same steps as syncTicketInfoForSAP, differing only in the billInvoiceSyncUrl setting,
        // the messages and the registered methodCode.
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, number);
            mainHeader.setMethodUrl(openapiSettings.getBillInvoiceSyncUrl());

            if (StringHelp.safeIsEmpty(openapiSettings.getBillInvoiceSyncUrl())) {
                // Returns a notice text rather than throwing when the bill-invoice URL is blank.
                return "推送单据及单证数据同步SAP，接口地址为空";
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            String param = JSON.toJSONString(billTicketList);
            logger.debug("推送单据及单证数据同步SAP，租户ID：{}，请求地址：{}，入参：{}",
                    tenantId, openapiSettings.getBillInvoiceSyncUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiSettings.getBillInvoiceSyncUrl(), headers,
                    JSON.toJSONString(billTicketList));
            logger.debug("推送单据及单证数据同步SAP，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("推送单据及单证数据同步SAP异常：{}", e.getMessage());
            throw new ElephantException("推送单据及单证数据同步SAP异常", e);
        }
    }
}
