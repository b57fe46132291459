/*
 * Runs a rule scene on a remote rule engine by posting a JSON body to a URL built from the use id.
 * It returns the engine's result array, or null when the engine sends back nothing usable.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 调用规则引擎执行规则
 */
@Component
public class DroolsUtils {
    private Logger           logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private SystemPaasSettings systemPaasSettings;

    public JSONArray fire(String sceneCode,Integer useType,String useID,List params){
        try {
            Map<String,String> headers=new HashMap();
            headers.put("Content-Type","application/json");
            JSONObject body=new JSONObject();
            // The current time in milliseconds serves as the request id.
            body.put("rid",System.currentTimeMillis());
            body.put("sceneCode",sceneCode);
            body.put("useType",useType);
            // params is serialized to a JSON string first, so the engine receives it as a string
            // field, not as a nested array.
            body.put("params", JSONArray.toJSONString(params));
            // useID fills the {useID} placeholder; a null useID fails here and surfaces as
            // ElephantException.
            String url=systemPaasSettings.getDroolsFireUrl().replace("{useID}",useID);
            String responseStr= HttpUtils.doPost(url,headers,null,body.toJSONString());
            JSONObject responseObj=JSON.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(responseObj)){
                return null;
            }
            String code=responseObj.getString("code");
            // The presence of result alone decides success; otherwise the engine's message is
            // logged and null is returned.
            if(responseObj.containsKey("result")){
                return responseObj.getJSONArray("result");
            }
            logger.warn(responseObj.getString("message"));
            return null;
        }catch (Exception e){
            logger.error("发起影像识别失败",e);
            throw new ElephantException("发起影像识别失败",e);
        }
    }
}
