/*
 * Fetches one tenant's detail record from a remote PaaS HTTP endpoint and returns the response's
 * "result" object. The method builds the URL from configured settings, gets a login token from
 * PaasTokenUtils, records the URL on the thread's log header, then sends a GET and checks the
 * response code. Non-empty results are cached per tenant id, and failures surface as
 * ElephantException.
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * 租户接口工具类
 */
@Component
public class TenantUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SystemPaasSettings systemPaasSettings;

    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * 查询租户明细
     *
     * @param tenantId
     */
    @Cacheable(cacheNames = "tenantDetailCache", key = "#root.args[0]", unless = "#result == null || #result.size() == 0")
    @LogApi(methodCode = "getTenantDetail", methodDescription = "获取租户明细", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public JSONObject getTenantDetail(Long tenantId) {
        try {
            // The header returned here is given the request URL before the HTTP call is made.
            MainHeader mainHeader =  MyThreadLocal.setObject(tenantId, String.valueOf(tenantId));
            // Fills the "{id}" placeholder with the tenant id; for example, a template ending in
            // "/tenant/{id}" with id 42 becomes "/tenant/42".
            String url = systemPaasSettings.getTenantDetailUrl().replace("{id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            logger.debug("发起租户明细查询，租户ID：{}，请求地址：{}", tenantId, url);
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doGet(url, headers, null);
            logger.debug("发起租户明细查询，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            // An empty or null parsed body is treated as a failed call.
            if (ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("发起租户明细查询异常");
                throw new ElephantException("发起租户明细查询异常");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            // Only the code "1" counts as success; any other code turns the remote message into
            // the exception text.
            if (!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            JSONObject result = resultObject.getJSONObject("result");
            if (ValidatorUtil.isNotEmpty(result)) {
                return result;
            } else {
                // An empty object is returned instead of null, and the cache's unless condition
                // skips size 0, so the empty case is fetched again on the next call.
                return new JSONObject();
            }
        } catch (Exception e) {
            // This also catches the ElephantExceptions thrown above, so callers get the generic
            // message with the original exception as its cause.
            logger.error("发起租户明细查询异常：{}", e.getMessage());
            throw new ElephantException("发起租户明细查询异常", e);
        }
    }

}
