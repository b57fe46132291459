/*
 * Sends images to a remote recognition service and fetches the results. It takes a login token
 * from PaasTokenUtils and URLs from DiscernUrlSettings, putting the tenant ID into the {tenant-id}
 * placeholder. invoiceGeneralPro submits one file and returns the reply's result object as a JSON
 * string. getBatchTaskId queries results for task IDs and returns the result array as a JSON
 * string. Both register the tenant on a MainHeader obtained from MyThreadLocal and record the URL
 * on it; when the reply is empty or lacks result they mark it failed and return null, and any
 * exception is logged and rethrown as ElephantException.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 图片云工具类
 */
@Component
public class ImageCloudUtils {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private DiscernUrlSettings discernUrlSettings;
    @Autowired
    private PaasTokenUtils paasTokenUtils;
    @Autowired
    private SystemPaasSettings systemPaasSettings;
    /**
     * Read from the taskModel property with a default of 1. The callback fields are added to a
     * submission only when this equals Constants.NUMBER_TWO, so with the default no callbackUrl is
     * sent.
     */
    @Value("${taskModel:1}")
    private int taskModel;

    /**
     * 提交文件识别
     *
     * @param imageCategory 请求URL地址类别
     * @param tenantId      租户ID
     * @param id            ID
     * @param imageUrl      图片URL
     * @param suffix        图片类型：.pdf
     */
    @LogApi(methodCode = "sendOCR", methodDescription = "发起识别", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.MELETE)
    public String invoiceGeneralPro(Integer imageCategory, Long tenantId, Long id, String imageUrl, String suffix) {
        try {
            // Calling tenantId.toString() means a null tenant fails here, and the catch turns that
            // into ElephantException. The returned header later receives the URL and any failure
            // details.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, tenantId.toString());

            // 获取登录token
            String token = paasTokenUtils.getLoginToken();

            // 请求头部
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);

            // 请求体
            JSONObject body = new JSONObject();
            // The caller's ID goes out twice, in the title and as reserved, while group and
            // classifierId both carry the tenant ID. For example, tenant 5 and id 42 give the
            // title 影像识别任务42, reserved "42", and group and classifierId "5".
            body.put("title", "影像识别任务" + id);
            body.put("group", String.valueOf(tenantId));
            body.put("scene", "4");
            body.put("file", imageUrl);
            body.put("fileSuffix", suffix);
            body.put("reserved", String.valueOf(id));
            body.put("classifierId", String.valueOf(tenantId));

            // 异步
            if (Constants.NUMBER_TWO.equals(taskModel)) {
                body.put("callbackUrl", systemPaasSettings.getOcrCallbackUrl());
                body.put("customerNo", "imageOCR_" + System.getProperty("env"));
            }

            // The image category selects a send URL; when it has none, the entry for 0 is used. If
            // that entry is also null, the replace below throws and the call ends in
            // ElephantException.
            String url = discernUrlSettings.getSendUrls().get(imageCategory);
            if (ValidatorUtil.isEmpty(url)) {
                url = discernUrlSettings.getSendUrls().get(0);
            }
            url = url.replace("{tenant-id}", String.valueOf(tenantId));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doPost(url, headers, null, body.toJSONString());
            logger.debug("发起识别请求地址：【{}】,请求入参：【{}】,返回值：【{}】", url, body.toJSONString(), responseStr);

            JSONObject responseObj = JSON.parseObject(responseStr);
            if (ValidatorUtil.isEmpty(responseObj)) {
                logger.warn("发起识别请求异常");
                mainHeader.fail("发起识别请求异常", responseStr);
                return null;
            }

            String responseCode = responseObj.getString("code");
            // Success is judged only by whether the reply contains a result key.
            if (responseObj.containsKey("result")) {
                return responseObj.getJSONObject("result").toJSONString();
            }

            logger.warn(responseObj.getString("message"));
            mainHeader.fail(responseObj.getString("message"), responseStr);
            return null;
        } catch (Exception e) {
            logger.error("发起影像识别失败", e);
            // Token, HTTP and parsing errors all reach the caller as ElephantException, whereas a
            // parsed reply without result returns null instead.
            throw new ElephantException("发起影像识别失败", e);
        }
    }

    /**
     * 根据任务ID查询识别结果
     */
    @LogApi(methodCode = "getOCR", methodDescription = "获取识别结果", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.MELETE)
    public String getBatchTaskId(Long tenantId, String[] taskIds) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, tenantId.toString());

            String token = paasTokenUtils.getLoginToken();


            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);

            Map<String, String> params = new HashMap<>();

            // Each ID is wrapped in double quotes and the array is joined by Arrays.toString. For
            // example, IDs a1 and b2 become the text ["a1", "b2"], and an empty array becomes [].
            params.put("batch", Arrays.toString(Arrays.stream(taskIds)
                    .map(taskId -> "\"" + taskId + "\"")
                    .toArray(String[]::new)));

            // Unlike submission, the query uses one configured URL with no choice by category.
            String url = discernUrlSettings.getGetUrl().replace("{tenant-id}", String.valueOf(tenantId));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doGet(url, headers, params);
            JSONObject responseObj = JSON.parseObject(responseStr);
            if (ValidatorUtil.isEmpty(responseObj)) {
                logger.warn("获取识别结果请求异常");
                mainHeader.fail("获取识别结果请求异常", responseStr);
                return null;
            }

            String responseCode = responseObj.getString("code");
            if (responseObj.containsKey("result")) {
                // Here result is read as a JSON array, whereas submission reads it as an object.
                return responseObj.getJSONArray("result").toJSONString();
            }

            logger.warn(responseObj.getString("message"));
            mainHeader.fail(responseObj.getString("message"), responseStr);
            return null;
        } catch (Exception e) {
            logger.error("获取影像识别结果失败", e);
            throw new ElephantException("获取影像识别结果失败", e);
        }
    }
}
