/*
 * Obtains the platform login token used by the other pass utilities. It posts the configured
 * clientId and secret to the token URL and returns the "data" member when the reply's code is 1,
 * otherwise an empty string. Through Spring caching, a non-empty token is stored in the
 * "passToken" cache, so later calls through the bean proxy reuse it without a request. An empty
 * result is not cached, so the next call tries again.
 */
package com.calnelor.elephant.basecommon.system.pass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * @description 获取pass登录令牌
 */
@Component
public class PassTokenUtils {
    private Logger logger =  LoggerFactory.getLogger(PassTokenUtils.class);

    @Autowired
    private SystemPassSettings systemPassSettings;

    /**
     * 获取登录令牌
     * @return 登录令牌，获取失败时为空字符串
     */
    @Cacheable(cacheNames = "passToken", unless = "#result == null || #result == ''")
    public String getLoginToken() {
        // This stays empty when the reply's code is anything other than 1.
        String token = "";
        try{
            JSONObject reqJson = new JSONObject();
            reqJson.put("clientId", systemPassSettings.getClientId());
            reqJson.put("secret", systemPassSettings.getSecret());
            logger.debug("pass登录token信息请求地址：{},clientId：{}", systemPassSettings.getTokenUrl(), systemPassSettings.getClientId());
            String tokenJson = HttpUtils.doJsonPost(systemPassSettings.getTokenUrl(), reqJson.toJSONString());
            logger.debug("pass登录token信息返回结果：{}", tokenJson);
            JSONObject jsonObj = JSON.parseObject(tokenJson, JSONObject.class);
            // The code is cast to Integer, so the reply must carry it as a JSON number.
            Integer code = (Integer)jsonObj.get("code");
            if (code == 1){
                token = (String)jsonObj.get("data");
            }
        }catch (Exception e) {
            logger.error("获取pass登录token异常：{}",e.getMessage());
            // Network or parse failures are not turned into an empty token; they surface as
            // ElephantException.
            throw new ElephantException("获取pass登录token异常", e);
        }
        return token;
    }
}
