/*
 * Posts a list of maps as a JSON array to a fixed HTTP endpoint for SAP sync and returns the raw
 * response body. Both methods do the same steps: serialize, log the request, POST with a JSON
 * content type, log the reply, and return it. Any failure is logged and rethrown as
 * ElephantException.
 */
package com.calnelor.elephant.basecommon.openapi;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OpenapiBillUtils {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * 推送个人单证数据同步SAP
	 */
	public String syncTicketInfoForSAP(Long tenantId, List<Map<String, Object>> ticketList) {
		try
		{
			// The tenant ID is not sent in the URL or body; it appears only in the log lines.
			String url = "http://api.bill-uat.example/api-v1/ticketInfo";
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			
			String param = JSON.toJSONString(ticketList);
			logger.debug("推送个人单证数据同步SAP，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, param);
			
			// Sends the same JSON text that was logged as param; an empty list goes out as "[]".
			String responseStr = HttpUtils.doJsonPost(url, headers, JSON.toJSONString(ticketList));
			
			logger.debug("推送个人单证数据同步SAP，租户ID：{}，返回结果：{}", tenantId, responseStr);
			
			return responseStr;
		}
		catch (Exception e) {
			logger.error("推送个人单证数据同步SAP异常：{}", e.getMessage());
			
			// Only the message is logged, so the original exception is kept as the cause here to
			// keep its stack trace.
			throw new ElephantException("推送个人单证数据同步SAP异常", e);
		}
	}
	
	/**
	 * 推送单据及单证数据同步SAP
	 */
	public String syncBillInvoiceForSAP(Long tenantId, List<Map<String, Object>> billTicketList) {
		try
		{
			// Only this path differs from syncTicketInfoForSAP.
			String url = "http://api.bill-uat.example/api-v1/billInvoiceSync";
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			
			String param = JSON.toJSONString(billTicketList);
			logger.debug("推送单据及单证数据同步SAP，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, param);
			
			String responseStr = HttpUtils.doJsonPost(url, headers, JSON.toJSONString(billTicketList));
			
			logger.debug("推送单据及单证数据同步SAP，租户ID：{}，返回结果：{}", tenantId, responseStr);
			
			return responseStr;
		}
		catch (Exception e) {
			logger.error("推送单据及单证数据同步SAP异常：{}", e.getMessage());
			
			throw new ElephantException("推送单据及单证数据同步SAP异常", e);
		}
	}
}
