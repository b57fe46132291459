/*
 * Posts in-app messages for a tenant to a remote notification service. sendSingleMessage delegates
 * to sendMessage with scope SINGLE. sendMessage builds the JSON body, gets a login token from
 * PaasTokenUtils, fills the {tenantId} placeholder of the configured URL and posts the body. The
 * result is a boolean: true only for the NTCTZZ0001 reply code, and false for any other code or
 * any exception, which is logged and never rethrown.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 消息通知工具类
 */
@Component
public class NotificationUtils {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private SystemPaasSettings systemPaasSettings;
    @Autowired
    private PaasTokenUtils paasTokenUtils;
    /**
     *  应用ID
     */
    @Value("${xforce.tenant_security.appid:0}")
    private String appId;

    /**
     * 发送消息给单指定租户，异常忽略
     */
    public boolean sendSingleMessage(Long tenantId, List<Long> receiverIds, String title, String content) {
        // SINGLE scope with null type and sender; an empty receiverIds list is rejected inside
        // sendMessage, and that rejection is logged and reported as false.
        return sendMessage(tenantId, "SINGLE", 0, null, receiverIds, title, content, null);
    }

    /**
     * 添加站内信消息，异常忽略
     */
    @LogApi(methodCode = "sendMessage", methodDescription = "发送消息",
            systemType = SystemTypeEnum.IMAGE,
            isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public boolean sendMessage(Long tenantId, String scope, Integer type, Long senderId, List<Long> receiverIds,
                                          String title, String content, List<String> tags) {

        // 这里忽略异常
        try {
            // The header is set up with the tenant and the message title. It receives the URL and,
            // when the reply code is not the success code, the message and raw reply.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, title);
            // 检查参数格式
            if ("SINGLE".equals(scope) &&
                    ValidatorUtil.isEmpty(receiverIds)) {
                // Thrown inside the try, so it is caught below and the caller gets false.
                throw new ElephantException("个人消息不能缺少接收者");
            }

            // 消息类型，默认0
            type = type != null ? type : 0;

            // Scope, type, title and content are always sent, while senderId, receiverIds and tags
            // are added only when present. For example, a non-SINGLE scope with no receivers omits
            // receiverIds entirely.
            JSONObject params = new JSONObject();
            params.put("scope", scope);
            params.put("type", type);
            if (senderId != null) {
                params.put("senderId", senderId);
            }

            if (ValidatorUtil.isNotEmpty(receiverIds)) {
                params.put("receiverIds", receiverIds);
            }

            params.put("title", title);
            params.put("content", content);

            if (ValidatorUtil.isNotEmpty(tags)) {
                params.put("tags", tags);
            }

            // 获取登录token
            String token = paasTokenUtils.getLoginToken();
            // 请求头部
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("Content-Type", "application/json");
            headerParam.put("x-app-token", token);

            // Only the {tenantId} placeholder is replaced; for tenant 7, a template segment
            // /{tenantId}/ becomes /7/. The fixed appId=0 query is appended afterwards.
            String url = systemPaasSettings.getNotificationInsertUrl().replace("{tenantId}", String.valueOf(tenantId));
            url = url + "?appId=0";
            logger.debug("添加站内信信息，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, params);
            mainHeader.setMethodUrl(url);
            String response = HttpUtils.doJsonPost(url, headerParam, params.toJSONString());

            JSONObject resultObject = JSONObject.parseObject(response);
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");

            // Any code other than NTCTZZ0001, including a missing code, counts as failure and is
            // recorded on the header.
            if ("NTCTZZ0001".equals(respCode)) {
                return true;
            }
            mainHeader.fail(respMsg, response);
            return false;
        } catch (Exception e) {
            // The exception is logged with its stack trace and swallowed.
            logger.error("添加站内信信息异常，租户ID：" + tenantId + "，异常原因：" + e.getMessage(), e);
        }
        // Reached only from the catch: exceptions, including a null parsed response, report false
        // so callers can see delivery errors.
        return false;
    }

}
