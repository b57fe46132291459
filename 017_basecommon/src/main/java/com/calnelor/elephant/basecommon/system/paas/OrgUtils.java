/*
 * Queries the PaaS service for organization data over HTTP GET and returns fastjson structures,
 * with results kept in Spring caches keyed by the call arguments. Each of the three lookups
 * fetches an app token from PaasTokenUtils and sends it as the x-app-token header. Each builds its
 * URL from a SystemPaasSettings template with {tenantId} or {userId} substituted, and treats a
 * response code of "1" as success. getCurrentUserOrgIds and getUsersExtraInfo also register a
 * MainHeader through MyThreadLocal and record the URL template on it before calling out. Failures
 * inside the try blocks are rethrown as ElephantException wrapping the cause.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Component;

/**
 *  <p>
 *     根组织查询
 */
@Component
public class OrgUtils {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies the URL templates, bound from the xforce.paas properties.
     */
    @Autowired
    private SystemPaasSettings systemPaasSettings;

    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * 查询组织列表
     */
    @Caching(cacheable = {
            @Cacheable(cacheNames = "image:hitOrgCache", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null || #result.size() == 0"),
            @Cacheable(cacheNames = "image:missOrgCache", key = "#root.args[0]+':'+#root.args[1]", unless = "!(#result == null || #result.size() == 0)")
    })
    public JSONArray getOrgs(Long tenantId, Map<String, String> params){
        // The two caches split results by outcome: a non-empty array is stored only in
        // image:hitOrgCache, and a null or empty one only in image:missOrgCache. Both use the key
        // tenantId:params, with the map rendered by its toString, e.g. 5:{name=HQ}. Null or empty
        // params return an empty array without any request, and that result then lands in the miss
        // cache.
        if(ValidatorUtil.isEmpty(params)){
            return new JSONArray();
        }
        // Copies the map so that adding status=1 does not modify the caller's map; the put always
        // sends status=1, overriding any status the caller passed.
        params = new HashMap<>(params);
        params.put("status", "1");
        try {
            //查询地址
            String url = this.systemPaasSettings.getSelectSysOrgUrl()
                    .replace("{tenantId}", String.valueOf(tenantId));
            // Goes through the injected PaasTokenUtils bean, so its token cache applies and
            // repeated queries reuse one token instead of logging in each time.
            String token = this.paasTokenUtils.getLoginToken();
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            logger.debug("发起组织查询，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            String responseStr = HttpUtils.doGet(url, headers, params);
            logger.debug("发起组织查询，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            // A null or empty parsed object counts as a failed call; the exception thrown here is
            // caught below and wrapped a second time.
            if(ValidatorUtil.isEmpty(resultObject)){
                logger.warn("发起根组织查询异常");
                throw new ElephantException("发起根组织查询异常");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            // Any code other than the string "1", including a missing code, fails with the
            // service's message as the exception text, again wrapped by the catch.
            if(!"1".equals(respCode)){
                throw new ElephantException(respMsg);
            }
            JSONObject result = resultObject.getJSONObject("result");
            // A success without a result object yields an empty array; a result without content
            // gives null from getJSONArray, which the miss cache's null check also covers.
            if(ValidatorUtil.isNotEmpty(result)){
                return result.getJSONArray("content");
            }
            return new JSONArray();
        }catch (Exception e){
            // Every exception, including the ElephantExceptions thrown above, is logged by message
            // only and rethrown wrapped, so callers see one top-level message and must read the
            // cause for the service's text.
            logger.error("发起根组织查询异常：{}", e.getMessage());
            throw new ElephantException("发起根组织查询异常", e);
        }
    }

    /**
     * 根据用户ID获取当前用户对应的组织ID集合
     * @param tenantId 租户ID
     * @param userId 用户ID
     * @return List<Long>
     */
    @LogApi(methodCode = "getCurrentUserOrgIds", methodDescription = "获取当前用户所属组织集合", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    @Cacheable(cacheNames = "image:getCurrentUserOrgIdsRedis", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null || #result.size() == 0")
    public List<Long> getCurrentUserOrgIds(Long tenantId, Long userId){
        // Only a non-empty list is cached under tenantId:userId, so a user with no organizations
        // triggers a fresh request on every call. The result collects the orgId of each
        // currentOrgs entry under result and skips entries whose orgId is missing or empty; e.g.
        // currentOrgs [{orgId:"10"},{name:"x"}] yields [10].
        List<Long> orgIds = Lists.newArrayList();
        try{
            // userId must be non-null because its toString is called here; the header records the
            // URL template, not the resolved URL.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, userId.toString(), userId.toString());
            mainHeader.setMethodUrl(this.systemPaasSettings.getCurrentUserOrgIdsUrl());
            Map<String, String> headers = new HashMap<>();
            String token = this.paasTokenUtils.getLoginToken();
            // Unlike getOrgs, the token header is added only when non-empty, and no Content-Type
            // is set.
            if(ValidatorUtil.isNotEmpty(token)){
                headers.put("x-app-token", token);
            }

            String url = this.systemPaasSettings.getCurrentUserOrgIdsUrl().replace("{userId}", String.valueOf(userId));
            logger.debug("获取当前用户所属组织集合，租户ID：{}，请求地址：{}", tenantId, url);
            String responseStr = HttpUtils.doGet(url, headers,null);
            logger.debug("获取当前用户所属组织集合，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if(ValidatorUtil.isEmpty(responseStr)){
                logger.error("获取当前用户所属组织集合异常：{}", responseStr);
                throw new ElephantException("获取当前用户所属组织集合异常：" + responseStr);
            }
            JSONObject resultJson = JSONObject.parseObject(responseStr);
            // A body that parses to an empty object is not an error here; it returns the empty
            // list, which is not cached.
            if(ValidatorUtil.isEmpty(resultJson)){
                return orgIds;
            }
            String code = resultJson.getString("code");
            // A code other than "1" does not throw in this method; it returns the empty list.
            if("1".equals(code)){
                //成功
                JSONObject resultobj = resultJson.getJSONObject("result");
                JSONArray currentOrgsJsonArray = resultobj.getJSONArray("currentOrgs");
                if(ValidatorUtil.isNotEmpty(currentOrgsJsonArray)){
                    for(int i = 0; i < currentOrgsJsonArray.size() ; i++){
                        // Each element is re-parsed from its string form, and orgId is read as a
                        // string and parsed as a Long, so a non-numeric value throws
                        // NumberFormatException, wrapped by the catch.
                        JSONObject contentObj = JSONObject.parseObject(currentOrgsJsonArray.get(i).toString());
                        String orgId = contentObj.getString("orgId");
                        if(ValidatorUtil.isNotEmpty(orgId)){
                            orgIds.add(Long.valueOf(orgId));
                        }
                    }
                }
            }
            return orgIds;
        }catch (Exception e){
            logger.error("获取当前用户所属组织集合异常：{}", e.getMessage());
            throw new ElephantException("获取当前用户所属组织集合异常", e);
        }
    }

    /**
     * 获取用户组织详情
     */
    @LogApi(methodCode = "getUsersExtraInfo", methodDescription = "获取用户组织详情", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    @Cacheable(cacheNames = "image:getUsersExtraInfo", key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null || #result.size() == 0 || !'1'.equals(#result.getString('code'))")
    public JSONObject getUsersExtraInfo(Long tenantId, Long userId, Integer extraInfo){
        List<Long> orgIds = Lists.newArrayList();
        try{
            // userId and extraInfo must both be non-null, since each is converted with toString;
            // the key for a call with tenant 3, user 42 and extraInfo 1 is 3:42:1.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, userId.toString(), userId.toString());
            mainHeader.setMethodUrl(this.systemPaasSettings.getUserExtraInfoUrl());
            Map<String, String> headers = new HashMap<>();
            String token = this.paasTokenUtils.getLoginToken();
            if(ValidatorUtil.isNotEmpty(token)){
                headers.put("x-app-token", token);
            }
            Map<String,String> params = Maps.newHashMap();
            params.put("extraInfo", extraInfo.toString());
            String url = this.systemPaasSettings.getUserExtraInfoUrl().replace("{userId}", String.valueOf(userId));
            String responseStr = HttpUtils.doGet(url, headers,params);
            if(ValidatorUtil.isEmpty(responseStr)){
                logger.error("获取当前用户所属组织集合异常：{}", responseStr);
                throw new ElephantException("获取当前用户所属组织集合异常：" + responseStr);
            }
            JSONObject resultJson = JSONObject.parseObject(responseStr);
            // Returns the whole response object without checking its code; error responses are
            // returned but not cached, and the cache key includes extraInfo, so calls differing
            // only by it keep separate entries.
            return resultJson;
        }catch (Exception e){
            logger.error("获取当前用户所属组织集合异常：{}", e.getMessage());
            throw new ElephantException("获取当前用户所属组织集合异常", e);
        }
    }
}
