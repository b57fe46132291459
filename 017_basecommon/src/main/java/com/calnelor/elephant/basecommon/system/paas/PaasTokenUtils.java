/*
 * Logs in to the PaaS service with the configured client ID and secret and returns the token that
 * the other paas utilities send as x-app-token. Non-empty tokens are cached in image:paasToken
 * under Spring's default key for a no-argument method, so all callers reuse one token while that
 * entry exists.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class PaasTokenUtils {
    private Logger logger = LoggerFactory.getLogger(PaasTokenUtils.class);

    @Autowired
    private SystemPaasSettings systemPaasSettings;

    /**
     * 获取登录校验信息token(需要缓存token)
     * @return token
     */
    @Cacheable(cacheNames = "image:paasToken", unless = "#result == null || #result == ''")
    public String getLoginToken(){
        // Starts as the empty string, so a null or empty response or a code other than 1 returns
        // "", which the unless condition keeps out of the cache; the next call then tries to log
        // in again.
        String token = "";
        try{
            JSONObject reqJson = new JSONObject();
            reqJson.put("clientId", this.systemPaasSettings.getClientId());
            reqJson.put("secret", this.systemPaasSettings.getSecret());

            // 日志中屏蔽秘钥
            JSONObject logJson = reqJson.clone();
            logJson.put("secret", "******");
            logger.debug("paas登录token信息请求地址：{},请求入参：{}",
                    this.systemPaasSettings.getTokenUrl(),
                    logJson.toJSONString());
            // The request body is built from reqJson, not from the masked logJson.
            String tokenJson = HttpUtils.doJsonPost(this.systemPaasSettings.getTokenUrl(), reqJson.toJSONString());
            logger.debug("paas登录token信息返回结果：{}", tokenJson);
            JSONObject jsonObj = JSON.parseObject(tokenJson, JSONObject.class);
            if(ValidatorUtil.isEmpty(jsonObj)){
                return token;
            }
            // code is cast to Integer, so the service must send it as a JSON integer; only a code
            // of 1 takes data as the token.
            Integer code = (Integer)jsonObj.get("code");
            if(code == 1){
                //成功
                token = (String)jsonObj.get("data");
            }
            return token;
        }catch (Exception e){
            // Transport and parse failures become ElephantException, which surfaces inside
            // whichever caller requested the token.
            logger.error("获取paas登录token异常：{}", e.getMessage());
            throw new ElephantException("获取paas登录token异常", e);
        }
    }

}
