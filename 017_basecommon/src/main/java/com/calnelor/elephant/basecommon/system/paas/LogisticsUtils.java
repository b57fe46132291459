/*
 * Calls a remote logistics service using a login token from PaasTokenUtils and URLs from
 * SystemPaasSettings, with the tenant ID put into the {tenantId} placeholder. getLogisticsInfo
 * wraps the service reply in its own envelope of code, message and result. createLogisticEorder
 * returns the service's raw reply text instead. Neither method throws: exceptions are logged and
 * become a failure envelope or an empty string.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 物流工具类
 */
@Component
public class LogisticsUtils {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private SystemPaasSettings systemPaasSettings;
    @Autowired
    private PaasTokenUtils paasTokenUtils;


    /**
     * 查询物流轨迹信息
     *
     * @param appId 应用ID
     * @param expressCode   快递公司的编码
     * @param parcelNo    快递单号
     * @return 返回值 JSON字符串，包含code、message、result
     */
    public String getLogisticsInfo(Long tenantId, String appId, String expressCode, String parcelNo) {
        String result = "";
        JSONObject json = new JSONObject();
        // The envelope starts as a failure (code -1, result empty). Only the success path
        // overwrites code with 1 and result with the track data.
        json.put("code", -1);
        json.put("result", result);

        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("appId", appId);
            paramMap.put("expressCode", expressCode);
            paramMap.put("waybillNo", parcelNo);

            // 获取登录token
            String token = paasTokenUtils.getLoginToken();
            // 请求头部
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("Content-Type", "application/json");
            headerParam.put("x-app-token", token);

            String url = systemPaasSettings.getLogisticsTrackUrl().replace("{tenantId}", String.valueOf(tenantId));
            logger.debug("查询物流轨迹信息，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(paramMap));

            // Reassigning result does not change the envelope, whose result entry still holds the
            // empty string put earlier, so every failure return carries an empty result.
            result = HttpUtils.doGet(url, headerParam, paramMap);

            JSONObject resultObject = JSONObject.parseObject(result);
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            String value = resultObject.getString("result");

            // Two cases count as failure: a code other than LGSTZZ0200, or a result that is
            // exactly the text []. For example, code LGSTZZ0200 with result [] still yields code
            // -1, with the service message appended.
            if (!"LGSTZZ0200".equals(respCode) || "[]".equals(value)) {
                json.put("message", "物流轨迹查询失败：" + respMsg);
                return JSON.toJSONString(json);
            }

            logger.debug("物流轨迹查询成功：" + result);
            json.put("code", 1);
            json.put("message", "物流轨迹查询成功");
            // value is the result field read as a string, so the track data is nested as a string
            // inside the returned JSON rather than as an array.
            json.put("result", value);
            return JSON.toJSONString(json);
        } catch (Exception e) {
            // An HTTP or parse error comes back as code -1 carrying the exception message, so
            // callers must check code rather than catch.
            json.put("message", e.getMessage());
            logger.error("查询物流轨迹信息异常，租户ID：{}，异常原因：{}", tenantId, e.getMessage());
            return JSON.toJSONString(json);
        }
    }


    /**
     * 创建物流电子面单信息
     *
     * @param appId     应用ID
     * @param companyId 公司ID
     * @param orderParamJson    物流电子面单请求参数
     * @return 接口返回的原始结果，异常时为空字符串
     */
    public String createLogisticEorder(Long tenantId, String appId, String companyId, String orderParamJson) {
        String result = "";
        JSONObject json = new JSONObject();
        json.put("code", -1);
        json.put("result", result);
        try {
            String url = systemPaasSettings.getLogisticsEorderUrl().replace("{tenantId}", String.valueOf(tenantId));
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("appId", appId);
            paramMap.put("companyId", companyId);
            // orderParamJson is stored as a string, so the serialized body carries the order as an
            // escaped JSON string value, not as a nested object.
            paramMap.put("orderVO", orderParamJson);
            logger.debug("在线下单，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(paramMap));

            // 获取登录token
            String token = paasTokenUtils.getLoginToken();
            // 请求头部
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("Content-Type", "application/json");
            headerParam.put("x-app-token", token);

            // 发送请求
            result = HttpUtils.doJsonPost(url, headerParam, JSON.toJSONString(paramMap));
            logger.debug("在线下单，租户ID：{}，返回结果：{}", tenantId, result);
        } catch (Exception e) {
            logger.error("在线下单异常，租户ID：{}，异常原因：{}", tenantId, e.getMessage());
        }
        // Returns the raw reply when the post completes and the empty string when anything throws,
        // so an empty result cannot be told apart from a failure.
        return result;
    }
}
