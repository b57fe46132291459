/*
 * Looks up a company's number for a tenant and tax number with two remote calls. orgUtils.getOrgs
 * finds the organisation by tax number, and then its orgId and the tenant id fill the
 * company-number URL, which is called with a login token. The returned JSON grows as steps
 * succeed, so callers must check which keys are present. It is empty when the tax number is blank
 * or no organisation matches, and holds companyName and orgId when no number comes back. On full
 * success it holds companyNo as well.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 获取公司信息
 */
@Component
public class CompanyUtils {
    private Logger logger= LoggerFactory.getLogger(CompanyUtils.class);
    @Autowired
    private SystemPaasSettings systemPaasSettings;
    @Autowired
    private PaasTokenUtils paasTokenUtils;
    @Autowired
    private OrgUtils orgUtils;

    @LogApi(methodCode = "getCompanyNo", methodDescription = "获取公司编号", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public JSONObject getCompanyNo(Long tenantId, String taxNum) {
        JSONObject result=new JSONObject();
        // A blank tax number returns before any remote call or thread-local setup.
        if(ValidatorUtil.isEmpty(taxNum)){
            return new JSONObject();
        }
        String companyNo="";
        try {
            MyThreadLocal.setObject(tenantId,taxNum);
            // 先查询出orgId
            Map<String,String> params= new HashMap();
            params.put("tenantId",String.valueOf(tenantId));
            params.put("taxNum",taxNum);
            // Only the first matching organisation is used when several share the tax number.
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if (ValidatorUtil.isEmpty(orgs)){
                return result;
            }
            String companyName = orgs.getJSONObject(0).getString("companyName");
            result.put("companyName",companyName);
            String orgId = orgs.getJSONObject(0).getString("orgId");
            result.put("orgId",orgId);
            //调用phoenix获取公司编号
            String url = systemPaasSettings.getCompanyNoUrl().replace("{tenantKey}", String.valueOf(tenantId)).replace("{orgKey}", orgId);
            String token=paasTokenUtils.getLoginToken();
            Map<String,String> headers=new HashMap();
            headers.put("Content-Type","application/json");
            headers.put("x-app-token",token);
            logger.debug("获取公司编号异常，租户ID：{}，请求地址：{}",tenantId,url);
            String responseStr= HttpUtils.doGet(url,headers, Maps.newHashMap());
            JSONObject jsonObject = JSONObject.parseObject(responseStr);
            // An empty reply, a missing result or an empty companyNos list keeps the partial
            // result with companyName and orgId.
            if (ValidatorUtil.isEmpty(jsonObject)||ValidatorUtil.isEmpty(jsonObject.getJSONObject("result")) || ValidatorUtil.isEmpty(jsonObject.getJSONObject("result").getJSONArray("companyNos"))){
                return result;
            }
            companyNo = jsonObject.getJSONObject("result").getJSONArray("companyNos").getString(0);
            result.put("companyNo",companyNo);
            logger.info("companyNo:{}",companyNo);
        }catch (Exception e){
            logger.error("获取公司编号异常：{}",e.getMessage());
            throw new ElephantException("获取公司编号异常",e);
        }
        return  result;
    }

}
