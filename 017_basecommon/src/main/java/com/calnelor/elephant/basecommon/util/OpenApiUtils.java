/*
 * Fetches an OpenAPI login token by posting the configured client id and secret as JSON to the
 * configured URL, returning the response's data field when its code is 1. Results are cached under
 * "openApiToken" except null or empty ones, so failures are requested again next time.
 */
package com.calnelor.elephant.basecommon.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class OpenApiUtils {

    private Logger logger = LoggerFactory.getLogger(OpenApiUtils.class);

    /**
     * Each setting defaults to an empty string when the property is unset.
     */
    @Value("${elephant.pass.tokenUrl:}")
    private String tokenUrl;

    @Value("${elephant.pass.clientId:}")
    private String clientId;

    @Value("${elephant.pass.secret:}")
    private String secret;

    /**
     * 获取openapi接口登录token
     *
     * @return token，失败时为空字符串
     */
    @Cacheable(cacheNames = "openApiToken", unless = "#result == null || #result == ''")
    public String getLoginToken() {
        // Stays empty whenever the call fails or the code is not 1.
        String token = "";
        try {
            logger.debug("获取OpenApi登录token信息请求：" +tokenUrl);
            //请求参数
            JSONObject jo = new JSONObject();
            jo.put("clientId", clientId);
            jo.put("secret", secret);
            String reqJson = jo.toJSONString();
            //请求获取token
            String tokenJson = HttpUtils.doJsonPost(tokenUrl, reqJson);
            JSONObject jsonObj = JSON.parseObject(tokenJson, JSONObject.class);
            Integer code = (Integer) jsonObj.get("code");
            // A missing code makes this unboxing throw, which the catch turns into an empty
            // result.
            if(code == 1) {
                // An absent data field returns null.
                token = (String) jsonObj.get("data");
                logger.debug("获取OpenApi登录token成功");
            }else{
                logger.error("获取token失败======{}", JSON.toJSONString(jsonObj));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Request, parsing and cast errors all end here.
            logger.error("获取OpenApi登录token失败：{}", e.getMessage());
        }
        return token;
    }
}
