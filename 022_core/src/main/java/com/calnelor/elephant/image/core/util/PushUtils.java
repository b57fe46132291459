/*
 * Posts ticket payloads to one gateway host over HTTP and returns the raw response text. Both
 * methods build the same four headers from injected settings plus the caller's serial number. They
 * wrap the message and properties maps in one JSON object under "message" and "properties". Only
 * the action header differs between them. Any failure is logged and rethrown as ElephantException.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PushUtils {


    /**
     * Target of every post; the action header, not the URL, selects the operation on the gateway.
     */
    @Value("${xforce.janus.gatewayHost:''}")
    private String gatewayHost;
    @Value("${xforce.janus.rpcType:'http'}")
    private String rpcType;
    @Value("${xforce.janus.authentication:''}")
    private String authentication;
    @Value("${xforce.janus.sendTicketAction:''}")
    private String sendTicketAction;
    @Value("${xforce.janus.sendBillTicketAction:''}")
    private String sendBillTicketAction;
    @Value("${xforce.janus.uiaSign:''}")
    private String uiaSign;
    


    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns the gateway's response body unparsed. properties must be non-null because its
     * "payLoadId" entry is read for the debug log after a successful post.
     */
    public String sendTicket(Map<String,Object> message, Map<String,String> properties, String serialNo){
        Map<String, String> headers = new HashMap<>();
        headers.put("uiaSign",uiaSign);
        headers.put("serialNo",serialNo);
        headers.put("authentication",authentication);
        headers.put("action",sendTicketAction);


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",message);
        jsonObject.put("properties",properties);
        String responseStr = null;

        try {

            responseStr = HttpUtils.doPost(gatewayHost, headers, null, JSON.toJSONString(jsonObject));


        } catch (Exception e) {
            logger.error("sendTicket异常：{}", e.getMessage());
            // Any exception from serialization or the post is wrapped, so callers only see
            // ElephantException, with the original cause kept attached.
            throw new ElephantException("sendTicket异常;", e, new Object[0]);
        }
        logger.debug("sendTicket，payLoadId：{}，返回结果：{}", properties.get("payLoadId"), responseStr);
        return responseStr;
    }

    /**
     * Same flow as sendTicket; only the action header value differs, taken from
     * sendBillTicketAction.
     */
    public String sendBillTicket(Map<String,Object> message, Map<String,String> properties, String serialNo){
        Map<String, String> headers = new HashMap<>();
        headers.put("uiaSign",uiaSign);
        headers.put("serialNo",serialNo);
        headers.put("authentication",authentication);
        headers.put("action",sendBillTicketAction);


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",message);
        jsonObject.put("properties",properties);

        String responseStr = null;

        try {

            responseStr = HttpUtils.doPost(gatewayHost, headers, null, JSON.toJSONString(jsonObject));

        } catch (Exception e) {
            logger.error("sendBillTicket 异常：{}", e.getMessage());
            throw new ElephantException("sendBillTicket 异常;", e, new Object[0]);
        }
        // Reached only when the post did not throw, so the logged result is the actual gateway
        // reply.
        logger.debug("sendBillTicket，payLoadId：{}，返回结果：{}", properties.get("payLoadId"), responseStr);
        return responseStr;
    }
}
