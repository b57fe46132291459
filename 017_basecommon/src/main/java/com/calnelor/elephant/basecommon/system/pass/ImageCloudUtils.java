/*
 * Wraps two tenant-scoped calls to the cloud image recognition service: one submits an image URL
 * as a recognition task, the other fetches the results for a batch of task ids. Both get a login
 * token from PassTokenUtils and send it in the x-app-token header. Both fill the tenant into a
 * configured URL template and parse the JSON reply. The "result" member comes back as JSON text,
 * or null when the reply lacks it, and any exception on the way is logged and rethrown as
 * ElephantException.
 */
package com.calnelor.elephant.basecommon.system.pass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description pass云影像相关接口
 */
@Component("passImageCloudUtils")
public class ImageCloudUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SystemPassSettings systemPassSettings;
    @Autowired
    private PassTokenUtils passTokenUtils;

    /**
     * @Description 发起影像识别
     **/
    public String invoiceGeneralPro(String tenantId, Long id, String imageUrl, String
            suffix) {
        try {
            String token = passTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            JSONObject body = new JSONObject();
            // The id appears both in the task title and, as text, in the reserved field; for id 7
            // the title ends in "7" and reserved is "7".
            body.put("title", "影像识别任务" + id);
            body.put("group", tenantId);
            body.put("scene", "4");
            body.put("file", imageUrl);
            body.put("fileSuffix", suffix);
            body.put("reserved", String.valueOf(id));

            // This service's templates use the "{tenant-id}" placeholder, unlike the logistics
            // URLs, which use "{tenantId}".
            String url = systemPassSettings.getImageRegionUrl().replace("{tenant-id}", tenantId);
            String responseStr = HttpUtils.doPost(url, headers, null, body.toJSONString());
            JSONObject responseObj = JSON.parseObject(responseStr);
            String code = responseObj.getString("code");
            // A reply without "result" is not treated as an error: its message is only logged and
            // the caller gets null, so callers must check for null.
            if (!responseObj.containsKey("result")) {
                logger.warn(responseObj.getString("message"));
                return null;
            }
            // The result object is serialized back to text, so the caller receives the JSON object
            // as a string.
            return responseObj.getJSONObject("result").toJSONString();
        } catch (Exception e) {
            logger.error("发起影像识别失败", e);
            throw new ElephantException("发起影像识别失败", e);
        }
    }

    /**
     * @Description 获取识别结果
     **/
    public String getBatchTaskId(String tenantId, String[] taskIds) {
        try {
            String token = passTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            Map<String, String> params = new HashMap<>();
            // Each id is wrapped in double quotes and Arrays.toString adds brackets and ", "
            // separators, so {"a","b"} becomes the JSON array text ["a", "b"], and an empty array
            // becomes "[]".
            params.put("batch", Arrays.toString(Arrays.stream(taskIds).map(taskId -> "\"" +
                    taskId + "\"").toArray(String[]::new)));

            String url = systemPassSettings.getImageResultUrl().replace("{tenant-id}", tenantId);
            String responseStr = HttpUtils.doGet(url, headers, params);
            JSONObject responseObj = JSON.parseObject(responseStr);
            String code = responseObj.getString("code");
            // Unlike invoiceGeneralPro, the result here is read as a JSON array and returned as
            // array text.
            if(responseObj.containsKey("result")){
                return responseObj.getJSONArray("result").toJSONString();
            }else{
                logger.warn(responseObj.getString("message"));
                return null;
            }
        } catch (Exception e) {
            logger.error("获取影像识别结果失败", e);
            throw new ElephantException("获取影像识别结果失败", e);
        }
    }
}
