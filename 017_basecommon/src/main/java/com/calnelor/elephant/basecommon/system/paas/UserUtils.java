/*
 * Looks up users of a tenant from a remote user-info HTTP endpoint, either one user by id or code,
 * or all users under a list of roles. Each method fills the configured URL template with the
 * tenant ID, gets a login token and sends it as the x-app-token header, then issues a GET with
 * query parameters. It parses the reply as JSON and reads the result.content array. Before
 * calling, each method stores the tenant and a lookup key in a thread-local MainHeader and records
 * the URL there. Any failure is rethrown as ElephantException.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Component;

@Component
public class UserUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Supplies the user-info URL template, whose {tenantId} placeholder each method replaces.
     */
    @Autowired
    private SystemPaasSettings systemPaasSettings ;
    /**
     * Asked for a login token on every method call, before any request is sent.
     */
    @Autowired
    private PaasTokenUtils paasTokenUtils;


    /**
     * 获取用户信息
     * @param tenantId 租户ID
     * @param userCode 员工号
     * @return 用户信息
     */
    @Caching(cacheable = {
                @Cacheable(cacheNames = "userInfoHitCache",
                            key = "#root.args[0] + ':' + #root.args[1] + ':' + #root.args[2]",
                            unless = "#result == null || #result.size() == 0"),
                @Cacheable(cacheNames = "userInfoMissCache",
                            key = "#root.args[0] + ':' + #root.args[1] + ':' + #root.args[2]",
                            unless = "#result != null && #result.size() > 0") })
    @LogApi(methodCode = "getUserInfoRequest", methodDescription = "获取用户信息", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public JSONObject getUserInfoRequest(Long tenantId, String userId, String userCode) {

        // Results go to two caches keyed tenantId:userId:userCode, for example "7:42:A1". A
        // non-empty user lands in userInfoHitCache and an empty one in userInfoMissCache, so
        // repeated lookups of an unknown user also skip the remote call.
        try {
            // Only userCode is recorded in the thread-local header; userId is not.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, userCode, "", "");
            // String.replace substitutes every occurrence of the placeholder.
            String url = systemPaasSettings.getUserInfoUrl().replace("{tenantId}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            Map<String, String> params = new HashMap<>();
            // Only non-empty identifiers are sent, so if both are empty the request carries no
            // filter at all.
            if(ValidatorUtil.isNotEmpty(userId)){
                params.put("userId", userId);

            }
            if(ValidatorUtil.isNotEmpty(userCode)){
                params.put("userCode", userCode);
            }
            logger.debug("获取用户信息，租户ID：{}，请求地址：{}, 参数：{}", tenantId, url, params);
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doGet(url, headers, params);
            logger.debug("获取用户信息，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject jsonObject = JSONObject.parseObject(responseStr);
            if (ValidatorUtil.isEmpty(jsonObject)) {
                logger.warn("获取用户信息异常");
                throw new ElephantException("获取用户信息异常");
            }
            JSONObject jsonResult = null;
            JSONArray array = null;
            // Only the first matching user is returned, even when content holds several.
            if ((jsonResult = jsonObject.getJSONObject("result")) != null && (array = jsonResult.getJSONArray("content")) != null && array.size() > 0) {
                return array.getJSONObject(0);
            }
            // An empty object has size 0, so it is stored in the miss cache, not the hit cache.
            return new JSONObject();
        } catch (Exception e) {
            logger.error("获取用户信息异常：{}", e.getMessage());
            throw new ElephantException("获取用户信息异常", e);
        }

    }

    /**
     * 获取角色下用户id
     * @param tenantId 租户ID
     * @param roleIds 角色ID
     * @return 用户id
     */
    @Caching(cacheable = {
            @Cacheable(cacheNames = "userIdsHitCache",
                    key = "#root.args[0]+':'+#root.args[1]",
                    unless = "#result == null || #result.size() == 0"),
            @Cacheable(cacheNames = "userIdsMissCache",
                    key = "#root.args[0]+':'+#root.args[1]",
                    unless = "#result != null && #result.size() > 0") })
    @LogApi(methodCode = "getUserIdRequest", methodDescription = "获取用户id", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public List<Long> getUserIds(Long tenantId, List<Long> roleIds) {

        // The cache key joins the tenant with the list's string form, for example "5:[1, 2]". So
        // [2, 1] is a different key from [1, 2]. An empty role list makes no requests and yields
        // an empty list, which is cached as a miss.
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, StringHelp.safeToString(roleIds), "", "");
            String url = systemPaasSettings.getUserInfoUrl().replace("{tenantId}", String.valueOf(tenantId));
            mainHeader.setMethodUrl(url);
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            // Filled across all roles in order. A user who holds two roles appears twice.
            List<Long> userIds = new ArrayList<>();

            // Roles are queried one after another, one request each. A failure on any role aborts
            // the whole call and drops the IDs already gathered.
            roleIds.stream().forEach(roleId-> {

                Map<String, String> params = new HashMap<>();
                params.put("roleId", StringHelp.safeToString(roleId));
                // One request per role is made, with row fixed at 500, so only what that single
                // response holds is collected.
                params.put("row", "500");
                logger.debug("获取角色下用户，租户ID：{}，请求地址：{}, 参数：{}", tenantId, url, params);
                String responseStr = HttpUtils.doGet(url, headers, params);
                logger.debug("获取角色下用户，租户ID：{}，返回结果：{}", tenantId, responseStr);
                JSONObject jsonObject = JSONObject.parseObject(responseStr);
                if (ValidatorUtil.isEmpty(jsonObject)) {
                    logger.warn("获取角色下用户异常");
                    throw new ElephantException("获取角色下用户异常");
                }
                JSONObject jsonResult = null;
                JSONArray array = null;
                if ((jsonResult = jsonObject.getJSONObject("result")) != null && (array = jsonResult.getJSONArray("content")) != null && array.size() > 0) {
                    for(int i=0;i<array.size();i++){
                        JSONObject user = array.getJSONObject(i);
                        // getLongValue yields 0 for a user entry without an id.
                        userIds.add(user.getLongValue("id"));
                    }

                }

            });
            return userIds;
        } catch (Exception e) {
            logger.error("获取角色下用户异常：{}", e.getMessage());
            throw new ElephantException("获取角色下用户异常", e);
        }

    }

    /**
     * This method has no caching, so every call reaches the remote endpoint.
     */
    @LogApi(methodCode = "getUserIds", methodDescription = "获取角色下用户", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public JSONArray getUsers(Long tenantId, List<Long> roleIds) {

       // Declared outside the loop so the lambda can append to it. The reference itself never
       // changes.
       JSONArray users = new JSONArray();
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, StringHelp.safeToString(roleIds), "", "");
            String url = systemPaasSettings.getUserInfoUrl().replace("{tenantId}", String.valueOf(tenantId));
            mainHeader.setMethodUrl(url);
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);

            roleIds.stream().forEach(roleId-> {

                Map<String, String> params = new HashMap<>();
                // Unlike getUserIds, no row parameter is sent, so the endpoint's own default
                // applies.
                params.put("roleId", StringHelp.safeToString(roleId));
                logger.debug("获取角色下用户，租户ID：{}，请求地址：{}, 参数：{}", tenantId, url, params);
                String responseStr = HttpUtils.doGet(url, headers, params);
                logger.debug("获取角色下用户，租户ID：{}，返回结果：{}", tenantId, responseStr);
                JSONObject jsonObject = JSONObject.parseObject(responseStr);
                if (ValidatorUtil.isEmpty(jsonObject)) {
                    logger.warn("获取角色下用户异常");
                    throw new ElephantException("获取角色下用户异常");
                }
                JSONObject jsonResult = null;
                JSONArray array = null;
                if ((jsonResult = jsonObject.getJSONObject("result")) != null && (array = jsonResult.getJSONArray("content")) != null && array.size() > 0) {
                        // Whole user objects are appended as returned, and users shared by several
                        // roles are repeated.
                        users.addAll(array);
                  }

                });
            return users;
            } catch (Exception e) {
            // Errors from any role, including the empty-body case, end here and are wrapped as
            // ElephantException.
            logger.error("获取角色下用户异常：{}", e.getMessage());
            throw new ElephantException("获取角色下用户异常", e);
        }

    }

}
