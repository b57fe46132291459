/*
 * Looks up a purchaser company's details from remote HTTP services, starting from its company
 * number. gainPurchaserCompany first gets an access token from getToken, then queries the
 * organization endpoint with companyNo and the configured tenant code. From the first match it
 * takes companyId, orgId and taxNum, and passes them to getPurchaserCompanies, which fetches the
 * company record and builds a flat map of string fields, to which orgId is then added. Each step
 * returns null on an empty response, on a code other than 1, on missing data or on any exception,
 * so callers get either a filled map or null.
 */
package com.calnelor.bigproject.openapi.expand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ObtainPurchaserTools {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Every property in this class defaults to an empty string when it is not configured.
	 */
	@Value("${xforce.org.getOrganizationUrl:}")
	private String getOrganizationUrl;
	
	@Value("${xforce.org.getCompaniesUrl:}")
	private String getCompaniesUrl;
	
	@Value("${tower.userCenter.url:}")
	private String userCenterUrl;

	@Value("${tower.userCenter.clientId:}")
	private String clientId;
	
	@Value("${tower.userCenter.secret:}")
	private String secret;
	
	@Value("${xforce.janus.groupFlag:}")
	private String groupFlag;
	

	/**
	 * 根据购方编号获取购方公司信息（查询组织分页/查询公司信息）
	 */
	public Map gainPurchaserCompany(String purchaserNo){
		try {
			
			Map<String, String> resultMap=new HashMap<String, String>();
			
			Map<String, String> headers=new HashMap<String, String>();
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("companyNo", purchaserNo);
			paramMap.put("tenantCode", groupFlag);
			//调用组织查询接口
			String token=getToken();
			if (ValidatorUtil.isNotEmpty(token)) {
				headers.put("x-app-token", token);
			}
			logger.info("通过购方编号获取组织分页信息，请求地址：{}，入参：{}",getOrganizationUrl,JSON.toJSONString(paramMap));
			String result = HttpUtils.doGet(getOrganizationUrl, headers, paramMap);
			logger.info("通过购方编号获取组织分页信息，返回结果：{}",result);
			if(!ValidatorUtil.isNotEmpty(result)){
				return null;
			}
			JSONObject resultJson = JSONObject.parseObject(result);
			String code = resultJson.getString("code");
			// The code is compared as the string "1", so a missing code or any other value ends
			// the lookup with null.
			if(!"1".equals(code)){
				return null;
			}
			JSONObject resultobj = resultJson.getJSONObject("result");
			JSONArray contentJson = resultobj.getJSONArray("content");
			// An empty content array means no organization matched the company number.
			if(null==contentJson || contentJson.size()<=0){
				return null;
			}
			
			// When several organizations match, only the first entry is used.
			JSONObject contentObj = JSONObject.parseObject(contentJson.get(0).toString());
			String companyId = contentObj.getString("companyId");
			String orgId = contentObj.getString("orgId");
			String taxNum = contentObj.getString("taxNum");
			//调用公司信息查询接口
			resultMap = getPurchaserCompanies(companyId,taxNum,token);
			// orgId is added only to a non-empty map; if the company lookup returns null, this
			// method returns null as well.
			if(ValidatorUtil.isNotEmpty(resultMap)){
				resultMap.put("orgId", orgId);
			}
			return resultMap;
		} catch (Exception e) {
			logger.error("根据购方编号获取购方公司信息异常: "+e.getMessage()); 
		}
		return null;
		
	}
	
	/**
	 * 根据公司编号,公司id,税号调用获取公司分页接口查询出购方公司信息
	 */
	public Map getPurchaserCompanies(String companyId,String taxNum,String token){
		try {
			Map<String, String> resultMap=new HashMap<String, String>();
			Map<String, String> headers=new HashMap<String, String>();
			if (ValidatorUtil.isNotEmpty(token)) {
				headers.put("x-app-token", token);
			}
			logger.info("通过企业编码,公司id,税号获取公司分页信息，请求地址：{}",getCompaniesUrl+companyId);
			// companyId is appended directly to the configured URL and no query parameters are
			// sent, so the URL must end where the id belongs.
			String companiesResult = HttpUtils.doGet(getCompaniesUrl+companyId, headers, null);
			logger.info("通过企业编码,公司id,税号获取公司分页信息，返回结果：{}",companiesResult);
			if(!ValidatorUtil.isNotEmpty(companiesResult)){
				return null;
			}
			
			JSONObject resultObj = JSONObject.parseObject(companiesResult);
			String codeObj = resultObj.getString("code");
			if(!"1".equals(codeObj)){
				return null;
			}
			JSONObject companyInfo = resultObj.getJSONObject("result");
			// An empty result object is treated the same as a missing company.
			if(null==companyInfo || companyInfo.size()<=0){
				return null;
			}
			//获取公司名称
			String purchaserName = companyInfo.getString("companyName");
			//获取联系电话
			String purchaserTel = companyInfo.getString("companyPhone");
			//获取地址
			String purchaserAddress = companyInfo.getString("locationAddr");
			//获取开户行
			String purchaserBankName = companyInfo.getString("bankName");
			//获取账号
			String purchaserBankAccount = companyInfo.getString("bankNo");
			//获取公司ID
			String purchaserId = companyInfo.getString("companyId");

			// Each missing field becomes an empty string, so a successful map always has these
			// seven keys, plus orgId added by the caller. The tax number comes from the
			// organization lookup, not from the company record.
			resultMap.put("purchaserName", ValidatorUtil.isNotEmpty(purchaserName)?purchaserName:"");
			resultMap.put("purchaserTaxNo", ValidatorUtil.isNotEmpty(taxNum)?taxNum:"");
			resultMap.put("purchaserTel", ValidatorUtil.isNotEmpty(purchaserTel)?purchaserTel:"");
			resultMap.put("purchaserAddress", ValidatorUtil.isNotEmpty(purchaserAddress)?purchaserAddress:"");
			resultMap.put("purchaserBankName", ValidatorUtil.isNotEmpty(purchaserBankName)?purchaserBankName:"");
			resultMap.put("purchaserBankAccount", ValidatorUtil.isNotEmpty(purchaserBankAccount)?purchaserBankAccount:"");
			resultMap.put("purchaserId", ValidatorUtil.isNotEmpty(purchaserId)?purchaserId:"");
			return resultMap;
		} catch (Exception e) {
			logger.error("根据公司编号,公司id,税号调用获取公司分页接口查询出购方公司信息异常: "+e.getMessage()); 
			return null;
		}
	}
	
	/**
	 * 获取token
	 */
	public String getToken(){
		try {
			Map<String, String> comMap=new HashMap<String, String>();
			comMap.put("clientId", clientId);
			comMap.put("secret", secret);
			logger.info("获取token，请求地址：{}",userCenterUrl);
			// clientId and secret are posted as a JSON body, for example
			// {"clientId":"...","secret":"..."}.
			String result=HttpUtils.doJsonPost(userCenterUrl, JSON.toJSONString(comMap));
			// the response carries the token, so its content is not logged
			logger.info("获取token，返回结果：{}",ValidatorUtil.isNotEmpty(result)?"******":result);
			if (!ValidatorUtil.isNotEmpty(result)) {
				return null;
			}
			JSONObject resultObj=JSON.parseObject(result);
			
			// Here the code is read as an Integer and compared numerically to 1, unlike the string
			// comparisons in the other two methods.
			Integer code=resultObj.getInteger("code");
			if (1!=code) {
				return null;
			}
			// The token is the value of the "data" field of the response.
			return resultObj.getString("data");
		} catch (Exception e) {
			// Exceptions are logged by their message only, and the method falls through to return
			// null.
			logger.error("获取中心用户token异常: "+e.getMessage());
		}
		return null;
	}
}
