/*
 * Wraps two tenant-scoped logistics calls: a parcel track lookup and the creation of an online
 * order. Both get a login token from PassTokenUtils, send it as x-app-token, and fill "{tenantId}"
 * in a configured URL. The two methods report errors differently. getLogisticsInfo catches request
 * failures and returns a JSON envelope with code, message and result. createLogisticEorder returns
 * the raw response text, or an empty string when the call fails.
 */
package com.calnelor.elephant.basecommon.system.pass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("passLogisticsUtils")
public class LogisticsUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SystemPassSettings systemPassSettings;

    @Autowired
    private PassTokenUtils passTokenUtils;

    public String getLogisticsInfo(String tenantId, String appId, String expressCode, String parcelNo) {
        String result = "";
        JSONObject json = new JSONObject();
        // The envelope starts as a failure (code -1, empty result), so any path that does not
        // reach the success branch reports failure.
        json.put("code", -1);
        json.put("result", result);
        try {
            // 请求参数
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("appId", appId);
            paramMap.put("expressCode", expressCode);
            // The parcel number is sent under the key waybillNo.
            paramMap.put("waybillNo", parcelNo);

            String token = passTokenUtils.getLoginToken();
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("Content-Type", "application/json");
            headerParam.put("x-app-token", token);
            //请求地址
            String url = systemPassSettings.getLogisticsTrackUrl().replace("{tenantId}", tenantId);
            logger.debug("查询物流轨迹信息，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(paramMap));
            result = HttpUtils.doGet(url, headerParam, paramMap);
            //处理结果
            JSONObject resultObject = JSONObject.parseObject(result);
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            String value = resultObject.getString("result");
            // Success needs both the code "LGSTZZ0200" and a result other than the literal "[]".
            // An empty track list is therefore reported as a failure carrying the upstream
            // message.
            if ("LGSTZZ0200".equals(respCode) && !"[]".equals(value)) {
                logger.debug("物流轨迹查询成功：" + result);
                json.put("code", 1);
                json.put("message", "物流轨迹查询成功");
                // The result is put in as a string, so in the returned JSON it appears as escaped
                // text such as "result":"[...]" and not as a nested array.
                json.put("result", value);
            } else {
                json.put("message", "物流轨迹查询失败：" + respMsg);
            }
        } catch (Exception e) {
            // After an exception the code stays -1 and the exception message becomes the message.
            // Only the message is logged, without the stack trace.
            json.put("message", e.getMessage());
            logger.error("查询物流轨迹信息异常，租户ID：{}，异常原因：{}", tenantId, e.getMessage());
        }

        return JSON.toJSONString(json);
    }

    /**
     * 在线下单
     *
     * @param tenantId       租户ID
     * @param appId          应用标识
     * @param companyId      公司ID
     * @param orderParamJson json形式的在线下单参数
     * @return 接口返回结果，异常时为空字符串
     */
    public String createLogisticEorder(String tenantId, String appId, String companyId, String orderParamJson) {
        // The result stays "" and is returned unchanged if anything fails before or during the
        // POST.
        String result = "";
        //结果
        JSONObject json = new JSONObject();
        json.put("code", -1);
        json.put("result", result);
        try {
            //url
            String url = systemPassSettings.getLogisticsEorderUrl().replace("{tenantId}", tenantId);
            Map<String, String> map = new HashMap<>();
            map.put("appId", appId);
            map.put("companyId", companyId);
            // The order parameters are passed as a string value, so they are serialized as escaped
            // JSON text inside the body and not as a nested object.
            map.put("orderVO", orderParamJson);
            logger.debug("在线下单，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(map));
            //token
            String token = passTokenUtils.getLoginToken();
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("Content-Type", "application/json");
            headerParam.put("x-app-token", token);

            //调用接口
            result = HttpUtils.doJsonPost(url, headerParam, JSON.toJSONString(map));
            logger.debug("在线下单，租户ID：{}，返回结果：{}", tenantId, result);
        } catch (Exception e) {
            // Errors are swallowed here; callers only see the empty string.
            logger.error("在线下单异常，租户ID：{}，异常原因：{}", tenantId, e.getMessage());
        }
        return result;
    }

}
