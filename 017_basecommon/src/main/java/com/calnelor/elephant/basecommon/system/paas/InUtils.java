/*
 * Looks up supplier records on a remote HTTP service by identifier number and/or tax number, and
 * uses that lookup to decide whether a buyer tax number is linked to a seller. getCentralUser
 * builds a JSON body from the non-empty arguments, adds a login token from PaasTokenUtils, posts
 * it to the configured supplier URL and unwraps the "centralUser" array. checkRelation calls it
 * with only the seller tax number and scans the records it returns.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private PaasTokenUtils paasTokenUtils;

    @LogApi(methodCode = "getCentralUser", methodDescription = "获取供应商信息", systemType = SystemTypeEnum.IMAGE,
            isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public JSONArray getCentralUser(String identifierNo, String taxNo) {
        Map<String, String> params = new HashMap<>();
        if (ValidatorUtil.isNotEmpty(identifierNo)) params.put("identifierNo", identifierNo);
        if (ValidatorUtil.isNotEmpty(taxNo)) params.put("taxNo", taxNo);
        // With both arguments empty there is nothing to query, so no remote call or token fetch
        // happens and an empty array is returned.
        if (params.size() == 0) return new JSONArray();
        try {
            // When both values are set, this stores whichever comes first in the HashMap's
            // iteration order, which is not tied to insertion order.
            MyThreadLocal.setObject(null, params.values().iterator().next());
            String url = openapiWilmarSettings.getSupplierDataUrl();
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);

            logger.debug("获取供应商信息，请求地址：{}，入参：{}", url, JSON.toJSONString(params));
            String responseStr = HttpUtils.doPost(url, headers, null, JSON.toJSONString(params));
            logger.debug("获取供应商信息，返回结果：{}", responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if (ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("获取供应商信息异常");
                throw new ElephantException("获取供应商信息异常");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            // Only code "1" counts as success. Any other code, including a missing one, throws
            // with the service's own message.
            if (!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            JSONObject result = resultObject.getJSONObject("result");
            if (ValidatorUtil.isNotEmpty(result)) {
                return result.getJSONArray("centralUser");
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            logger.error("获取供应商信息异常：{}", e.getMessage());
            throw new ElephantException("获取供应商信息异常", e);
        }
    }
    /**
     * Returns true only when a record for sellerTax has companyTaxNo equal to purchaseTax. For
     * example, with purchaseTax "A" and records [{companyTaxNo:"B"},{companyTaxNo:"A"}], the loop
     * matches at index 1. Empty inputs or no records give false, and remote failures propagate as
     * ElephantException.
     */
    public boolean checkRelation(String purchaseTax, String sellerTax){
        if(ValidatorUtil.isEmpty(purchaseTax) || ValidatorUtil.isEmpty(sellerTax)) return false;
        JSONArray centralUsers = this.getCentralUser(null, sellerTax);
        if(ValidatorUtil.isEmpty(centralUsers)) return false;
        for (int i = 0; i < centralUsers.size(); i++) {
            JSONObject centralUser = centralUsers.getJSONObject(i);
            if(purchaseTax.equals(centralUser.getString("companyTaxNo"))) return true;
        }
        return false;
    }
}
