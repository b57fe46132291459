/*
 * Wraps the two steps of invoice verification on the cloud service: sendVerifyRequest submits the
 * invoice fields, and getVerifyResult fetches the outcome for a task id. Both get a login token
 * from PassTokenUtils and send it as x-app-token. Both return the raw response text without
 * parsing it, so callers must interpret the reply. Any exception is logged and rethrown as
 * ElephantException.
 */
package com.calnelor.elephant.basecommon.system.pass;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description pass云查验相关接口
 */
@Component("passVerifyUtils")
public class VerifyUtils{

    private Logger logger =  LoggerFactory.getLogger(getClass());

    @Autowired
    private SystemPassSettings systemPassSettings;
    @Autowired
    private PassTokenUtils passTokenUtils;

    /**
     * @Description 发起发票查验
     **/
    public String sendVerifyRequest(String tenantId, String invoiceCode, String invoiceNo, String paperDrewDate, String amount, String checkCode){
        try {
            String url = systemPassSettings.getVerifyRequestUrl().replace("{tenant-id}", tenantId);
            String token = passTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            Map<String, String> params = new HashMap<>();
            params.put("invoiceCode", invoiceCode);
            params.put("invoiceNo", invoiceNo);
            params.put("paperDrewDate", paperDrewDate);
            params.put("amount", amount);
            params.put("checkCode", checkCode);
            // The tenant id is sent twice: in the URL and as tenantCode in the body.
            params.put("tenantCode",tenantId);
            logger.debug("发起验真，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            // The map becomes a flat JSON object of strings. With fastjson's default settings, a
            // null argument such as checkCode is left out of the body instead of being sent as
            // null.
            String responseStr = HttpUtils.doJsonPost(url, headers, JSON.toJSONString(params));
            logger.debug("发起验真，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        }catch (Exception e){
            logger.error("发起验真异常：{}", e.getMessage());
            throw new ElephantException("发起验真异常", e);
        }
    }

    /**
     * @Description 获取验真结果
     **/
    public String getVerifyResult(String tenantId, String taskId){
        try {
            // Both placeholders are filled in the path. A null taskId makes replace throw, which
            // ends in the wrapped exception below.
            String url = systemPassSettings.getVerfiyResultUrl().replace("{tenant-id}", tenantId).replace("{task-id}", taskId);
            String token = passTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            logger.debug("获取验真结果，租户ID：{}，请求地址：{}", tenantId, url);
            // This is a plain GET with no query parameters, since the task id travels in the path.
            String responseStr = HttpUtils.doGet(url, headers);
            logger.debug("获取验真结果，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        }catch (Exception e){
            logger.error("获取验真结果失败：{}", e.getMessage());
            throw new ElephantException("获取验真结果失败", e);
        }
    }
}
