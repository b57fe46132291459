/*
 * Asks a remote service to convert the OFD file at a given path into an image. It posts the title,
 * tenant group, file path and fixed .ofd suffix, with a login token from PaasTokenUtils. On
 * success it returns the service's result string. When the reply is blank or its code differs from
 * YesOrNoEnum.YES, it marks the MainHeader failed and returns an empty string. There is no catch,
 * so token, HTTP and parse exceptions reach the caller.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ofd与图片转换工具类
 */
@Component
public class OfdImageUtils {
    private Logger logger = LoggerFactory.getLogger(PaasTokenUtils.class);

    @Autowired
    private SystemPaasSettings systemPaasSettings;
    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * ofd转图片
     * @param tenantId 租户ID
     * @param filePath 文件路径
     */
    @LogApi(methodCode = "ofdTranForm", methodDescription = "ofd转图片",
            systemType = SystemTypeEnum.IMAGE,
            isRetry = 0,
            sender = SenderEnum.IMAGE,
            receiver = ReceiverEnum.MELETE)
    public String ofdTranForm(Long tenantId,String filePath){
        String imageUrl = "";
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, filePath);
        // The tenant ID fills the {tenantId} placeholder in the configured conversion URL.
        String url = systemPaasSettings.getOfdTranForm().replace("{tenantId}", String.valueOf(tenantId));
        // 获取登录token
        String token = paasTokenUtils.getLoginToken();
        // 请求头部
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-app-token", token);
        //参数
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("title", "tenantId");
        bodyJson.put("group", String.valueOf(tenantId));
        bodyJson.put("file", filePath); //文件路径
        bodyJson.put("fileSuffix", ".ofd"); //文件格式

        mainHeader.setMethodUrl(url);
        String responseStr = HttpUtils.doJsonPost(url,headers,bodyJson.toJSONString());

        // A blank reply returns the empty imageUrl without parsing, so the JSON handling below
        // only sees non-blank text.
        if(StringUtils.isBlank(responseStr)) {
            mainHeader.fail("OFD文件转图片异常，响应结果为空", responseStr);
            return imageUrl;
        }

        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        // getIntValue yields 0 when code is missing. The int is boxed for the equals comparison
        // against YesOrNoEnum.YES.getCode().
        int code = jsonObject.getIntValue("code");
        if(YesOrNoEnum.YES.getCode().equals(code)) {
            return jsonObject.getString("result");
        }

        mainHeader.fail(jsonObject.getString("message"), responseStr);
        return imageUrl;
    }
}
