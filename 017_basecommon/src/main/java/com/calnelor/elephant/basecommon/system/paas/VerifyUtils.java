/*
 * Sends invoice authenticity checks and fetches their results, runs blacklist and sensitive-word
 * checks, and compares tax numbers and names against organisation master data, all on behalf of
 * one tenant. Most methods follow one pattern: record the call context with MyThreadLocal, build
 * headers and a parameter map, make a single HTTP call, log the raw reply, and either return it or
 * parse it. Parsed replies count as successful only when "code" equals "1"; anything else becomes
 * an ElephantException. Organisation-based checks go through OrgUtils rather than HTTP. Three
 * lookups are cached by Spring, and empty or null results are never cached.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnelor.apollo.client.http.HttpClientFactory;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.pubsub.PubSubSettings;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * Spring singleton with no mutable state of its own; each call builds its own headers and
 * parameters, and per-call logging context lives in MyThreadLocal.
 */
@Component
public class VerifyUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Supplies the endpoint templates with "{tenant-id}", "{task-id}" or "{taxNum}" placeholders
     * for the direct HTTP calls.
     */
    @Autowired
    private SystemPaasSettings systemPaasSettings;

    /**
     * Source of the "x-app-token" header value, fetched again on every direct HTTP call.
     */
    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * Looks up organisations as a JSONArray from filter maps; used for root-org ids and the
     * tax-number and company checks.
     */
    @Autowired
    private OrgUtils orgUtils;

    /**
     * Gateway host, authentication, rpcType, uiaSign and action names for the gateway-based
     * verification calls.
     */
    @Autowired
    private PubSubSettings pubSubSettings;

    /**
     * Direct-HTTP variant of starting a verification: it posts JSON to the configured URL with a
     * login token and returns the raw reply unparsed. Any failure, including a failed token fetch,
     * is logged and rethrown as ElephantException wrapping the cause.
     */
    @LogApi(methodCode = "sendVerifyRequest1", methodDescription = "发起验真", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public String sendVerifyRequest1(Long tenantId, VerifyEntity verifyEntity) {
        try {
            // Records tenant and invoice identifiers for the @LogApi logging and returns the
            // header object, whose method URL is filled in once the URL is known.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyEntity.getInvoiceNo(), verifyEntity.getInvoiceNo(),
                    verifyEntity.getInvoiceCode());
            // Only the "{tenant-id}" placeholder is substituted; for tenant 1001 a template
            // ".../{tenant-id}/verify" becomes ".../1001/verify".
            String url = systemPaasSettings.getVerifyRequestUrl().replace("{tenant-id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            Map<String, String> params = new HashMap<>();
            params.put("invoiceCode", verifyEntity.getInvoiceCode());
            params.put("invoiceNo", verifyEntity.getInvoiceNo());
            params.put("paperDrewDate", verifyEntity.getPaperDrewDate());
            // The remote field "amount" carries the amount without tax, while "amountWithTax"
            // carries the taxed amount.
            params.put("amount", verifyEntity.getAmountWithoutTax());
            params.put("amountWithTax", verifyEntity.getAmountWithTax());
            params.put("checkCode", verifyEntity.getCheckCode());   //校验码
            params.put("sellerTaxNo", verifyEntity.getSellerTaxNo());   //销方税号
            params.put("tenantCode", String.valueOf(tenantId));
            logger.debug("发起验真，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            // fastjson skips null map values by default, so entity fields that are null are left
            // out of the JSON body rather than sent as null.
            String responseStr = HttpUtils.doJsonPost(url, headers, JSON.toJSONString(params));
            logger.debug("发起验真，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("发起验真异常：{}", e.getMessage());
            throw new ElephantException("发起验真异常;", e);
        }
    }

    /**
     * Gateway variant of starting a verification: the same invoice fields go through
     * HttpClientFactory to the configured send action instead of a direct URL, and the raw reply
     * string is returned unparsed.
     */
    @LogApi(methodCode = "sendVerifyRequest", methodDescription = "发起验真", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String sendVerifyRequest(Long tenantId, VerifyEntity verifyEntity) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyEntity.getInvoiceNo(), verifyEntity.getInvoiceNo(),
                    verifyEntity.getInvoiceCode());
            Map<String, String> headers = new HashMap<>();
            // The tenant travels as a "tenant-id" header here instead of in the URL, alongside
            // "tenantCode" in the body.
            headers.put("tenant-id", String.valueOf(tenantId));
            Map<String, String> params = new HashMap<>();
            params.put("invoiceCode", verifyEntity.getInvoiceCode());
            params.put("invoiceNo", verifyEntity.getInvoiceNo());
            params.put("paperDrewDate", verifyEntity.getPaperDrewDate());
            params.put("amount", verifyEntity.getAmountWithoutTax());
            params.put("amountWithTax", verifyEntity.getAmountWithTax());
            params.put("checkCode", verifyEntity.getCheckCode());   //校验码
            params.put("sellerTaxNo", verifyEntity.getSellerTaxNo());   //销方税号
            params.put("tenantCode", String.valueOf(tenantId));
            // Tags the request with the "env" system property; if that property is unset, string
            // concatenation yields "imageVerify_null".
            params.put("customerNo", "imageVerify_"+System.getProperty("env"));
            logger.debug("发起验真，租户ID：{}，入参：{}", tenantId, JSON.toJSONString(params));
            // The gateway host stands in for the method URL in the log header, since the action
            // path is not part of it.
            mainHeader.setMethodUrl(pubSubSettings.getGatewayHost());
            // A client is obtained per call from the gateway host and authentication settings.
            HttpClientFactory httpClientFactory = HttpClientFactory.getHttpClientFactory(pubSubSettings.getGatewayHost(),pubSubSettings.getAuthentication());
            // rpcType and uiaSign are added after the client is obtained, but before the post, so
            // both are sent with the request.
            headers.put("rpcType", pubSubSettings.getRpcType());
            headers.put("uiaSign", pubSubSettings.getUiaSign());
            String responseStr = httpClientFactory.post(pubSubSettings.getSendVerifyAction(), headers,
                    JSON.toJSONString(params),"");
            logger.debug("发起验真，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("发起验真异常：{}", e.getMessage());
            throw new ElephantException("发起验真异常;", e);
        }
    }

    /**
     * Identical to sendVerifyRequest except for the customerNo prefix, which is
     * "compareImageVerify_" here; both post to the same send action.
     */
    @LogApi(methodCode = "sendCompareVerifyRequest", methodDescription = "发起比对数据验真", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String sendCompareVerifyRequest(Long tenantId, VerifyEntity verifyEntity) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyEntity.getInvoiceNo(), verifyEntity.getInvoiceNo(),
                    verifyEntity.getInvoiceCode());
            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", String.valueOf(tenantId));
            Map<String, String> params = new HashMap<>();
            params.put("invoiceCode", verifyEntity.getInvoiceCode());
            params.put("invoiceNo", verifyEntity.getInvoiceNo());
            params.put("paperDrewDate", verifyEntity.getPaperDrewDate());
            params.put("amount", verifyEntity.getAmountWithoutTax());
            params.put("amountWithTax", verifyEntity.getAmountWithTax());
            params.put("checkCode", verifyEntity.getCheckCode());   //校验码
            params.put("sellerTaxNo", verifyEntity.getSellerTaxNo());   //销方税号
            params.put("tenantCode", String.valueOf(tenantId));
            params.put("customerNo", "compareImageVerify_"+System.getProperty("env"));
            logger.debug("发起验真，租户ID：{}，入参：{}", tenantId, JSON.toJSONString(params));
            mainHeader.setMethodUrl(pubSubSettings.getGatewayHost());
            HttpClientFactory httpClientFactory = HttpClientFactory.getHttpClientFactory(pubSubSettings.getGatewayHost(),pubSubSettings.getAuthentication());
            headers.put("rpcType", pubSubSettings.getRpcType());
            headers.put("uiaSign", pubSubSettings.getUiaSign());
            String responseStr = httpClientFactory.post(pubSubSettings.getSendVerifyAction(), headers,
                    JSON.toJSONString(params),"");
            logger.debug("发起验真，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("发起验真异常：{}", e.getMessage());
            throw new ElephantException("发起验真异常;", e);
        }
    }

    /**
     * Gateway variant of fetching a result: a GET to the download action, with tenant and task
     * passed only as headers. The raw reply is returned without checking its code.
     */
    @LogApi(methodCode = "getVerifyResult", methodDescription = "获取验真结果", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String getVerifyResult(Long tenantId, String taskId) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taskId);

            mainHeader.setMethodUrl(pubSubSettings.getGatewayHost());
            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", String.valueOf(tenantId));
            headers.put("task-id", taskId);
            headers.put("Content-Type", "application/json;charset=UTF-8");
            // Unlike the send calls, no uiaSign header is set for this download request.
            headers.put("rpcType", pubSubSettings.getRpcType());
            HttpClientFactory httpClientFactory = HttpClientFactory.getHttpClientFactory(pubSubSettings.getGatewayHost(),pubSubSettings.getAuthentication());
            // No query parameters are passed; the task is identified solely by the "task-id"
            // header.
            String responseStr = httpClientFactory.get(pubSubSettings.getVerifyResultDownloadAction(), null, headers);
            logger.debug("获取验真结果，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("获取验真结果失败：{}", e.getMessage());
            throw new ElephantException("获取验真结果失败;", e);
        }
    }

    /**
     * Direct-HTTP variant of fetching a result, using a URL template with both tenant and task
     * placeholders and a login token.
     */
    @LogApi(methodCode = "getVerifyResult1", methodDescription = "获取验真结果", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
           sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public String getVerifyResult1(Long tenantId, String taskId) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taskId);
            // A null taskId makes replace throw; the catch below turns that into an
            // ElephantException like any other failure.
            String url = systemPaasSettings.getVerfiyResultUrl().replace("{tenant-id}", String.valueOf(tenantId)).replace("{task-id}", taskId);
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            logger.debug("获取验真结果，租户ID：{}，请求地址：{}", tenantId, url);
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doGet(url, headers, null);
            logger.debug("获取验真结果，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            logger.error("获取验真结果失败：{}", e.getMessage());
            throw new ElephantException("获取验真结果失败;", e);
        }
    }

    /**
     * Returns the orgId of every root organisation of the tenant, cached under the tenantId. A
     * null or empty list is not cached, so the next call queries again.
     */
    @Cacheable(cacheNames = "image:sysOrgIds", key = "#root.args[0]", unless = "#result == null || #result.size() == 0")
    public List<Long> getSysOrgIds(Long tenantId) {
        try {
            Map<String, String> orgParams = new HashMap<>();
            orgParams.put("tenantId", StringHelp.safeToString(tenantId));
            // The "rootOrg" filter restricts the lookup to root organisations only.
            orgParams.put("rootOrg", "true");
            JSONArray orgs = orgUtils.getOrgs(tenantId, orgParams);
            List<Long> sysOrgIds = new ArrayList<>(orgs.size());
            for (int i = 0; i < orgs.size(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                // getLongValue gives 0 for an entry without "orgId", so such entries add a 0
                // instead of being skipped.
                sysOrgIds.add(org.getLongValue("orgId"));
            }
            return sysOrgIds;
        }catch (Exception e){
            logger.error("获取组织ID集合异常：{}", e.getMessage());
            throw new ElephantException("获取组织ID集合异常;", e);
        }
    }

    /**
     * Checks one tax number against the blacklist for all of the tenant's root organisations and
     * returns the matched strings from "result". Results are cached under "tenantId:taxNo", for
     * example "1001:91310000X", but only when non-empty.
     */
    @Cacheable(cacheNames = "image:blackCache", key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null || #result.size() == 0")
    @LogApi(methodCode = "checkBlacklist", methodDescription = "黑名单检测", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public List<String> checkBlacklist(Long tenantId, String taxNo) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taxNo);
            String url = systemPaasSettings.getCheckBlacklistUrl().replace("{tenant-id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();

            // The organisation scope is derived here; checkBlacklistAndTax takes it from the
            // caller instead.
            List<Long> sysOrgIds = getSysOrgIds(tenantId);

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);

            JSONObject params = new JSONObject();
            // The remote API takes a list of keywords; a one-element array checks just this tax
            // number.
            params.put("keyWords", new String[]{taxNo});
            params.put("sysOrgIds", sysOrgIds);
            params.put("tenantId", tenantId);
            logger.debug("发起黑名单检测，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doJsonPost(url, headers, params.toJSONString());
            logger.debug("发起黑名单检测，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // Reply handling shared with the other parsed calls: an empty reply throws, a "code"
            // other than "1" throws with the server's "message", and otherwise "result" is
            // converted to the return type.
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("发起黑名单检测异常");
                throw new ElephantException("发起黑名单检测异常;");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            // Exceptions thrown here are caught by the block below and wrapped once more, so
            // callers see the generic message with the server message in the cause.
            if(!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            return resultObject.getObject("result", new TypeReference<List<String>>() {
            });
        }catch (Exception e){
            logger.error("发起黑名单检测异常：{}", e.getMessage());
            throw new ElephantException("发起黑名单检测异常;", e);
        }
    }

    /**
     * Same blacklist request as checkBlacklist, but with caller-supplied organisation ids and no
     * caching.
     */
    @LogApi(methodCode = "checkBlacklistTax", methodDescription = "黑名单检测税号", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public List<String> checkBlacklistAndTax(Long tenantId, String taxNo, List<Long> sysOrgIds) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taxNo);
            String url = systemPaasSettings.getCheckBlacklistUrl().replace("{tenant-id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            JSONObject params = new JSONObject();
            params.put("keyWords", new String[]{taxNo});
            // The list is sent as given; a null list is dropped by fastjson's default null
            // handling.
            params.put("sysOrgIds", sysOrgIds);
            params.put("tenantId", tenantId);
            logger.debug("发起黑名单检测，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doJsonPost(url, headers, params.toJSONString());
            logger.debug("发起黑名单检测，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("发起黑名单检测异常;");
                throw new ElephantException("发起黑名单检测异常;");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            if(!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            return resultObject.getObject("result", new TypeReference<List<String>>() {
            });
        }catch (Exception e){
            logger.error("发起黑名单检测异常：{}", e.getMessage());
            throw new ElephantException("发起黑名单检测异常;", e);
        }
    }

    /**
     * Sends free text to the sensitive-word endpoint, scoped to the tenant's root organisations,
     * and returns the "result" entries as JSON objects. The result is not cached.
     */
    @LogApi(methodCode = "checkSensitiveWord", methodDescription = "敏感词检测", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public List<JSONObject> checkSensitiveWord(Long tenantId, String content) {
        try {
            // No business key fits this call, so an empty string is recorded in the log context.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, "");
            String url = systemPaasSettings.getCheckSensitiveWordsUrl().replace("{tenant-id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();

            List<Long> sysOrgIds = getSysOrgIds(tenantId);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            JSONObject params = new JSONObject();
            // Unlike the blacklist calls, the field here is the singular "keyword" and carries the
            // whole content string.
            params.put("keyword", content);
            params.put("sysOrgIds", sysOrgIds);
            params.put("tenantId", tenantId);
            logger.debug("发起敏感词检测，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doJsonPost(url, headers, params.toJSONString());
            logger.debug("发起敏感词检测，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("发起敏感词检测异常");
                throw new ElephantException("发起敏感词检测异常;");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            if(!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            return resultObject.getObject("result", new TypeReference<List<JSONObject>>() {
            });
        } catch (Exception e) {
            logger.error("发起敏感词检测异常：{}", e.getMessage());
            throw new ElephantException("发起敏感词检测异常;", e);
        }
    }

    /**
     * Same as checkSensitiveWord, but the organisation ids come from the caller instead of
     * getSysOrgIds.
     */
    @LogApi(methodCode = "checkSensitiveWordTax", methodDescription = "敏感词检测税号", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public List<JSONObject> checkSensitiveWordAndTax(Long tenantId, String content, List<Long> sysOrgIds) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, "");
            String url = systemPaasSettings.getCheckSensitiveWordsUrl().replace("{tenant-id}", String.valueOf(tenantId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            JSONObject params = new JSONObject();
            params.put("keyword", content);
            params.put("sysOrgIds", sysOrgIds);
            params.put("tenantId", tenantId);
            logger.debug("发起敏感词检测，租户ID：{}，请求地址：{}，入参：{}", tenantId, url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doJsonPost(url, headers, params.toJSONString());
            logger.debug("发起敏感词检测，租户ID：{}，返回结果：{}", tenantId, responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("发起敏感词检测异常");
                throw new ElephantException("发起敏感词检测异常;");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            if(!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            return resultObject.getObject("result", new TypeReference<List<JSONObject>>() {
            });
        } catch (Exception e) {
            logger.error("发起敏感词检测异常：{}", e.getMessage());
            throw new ElephantException("发起敏感词检测异常", e);
        }
    }

    /**
     * Returns true when any organisation registered under the tax number has a company name equal
     * to companyName after bracket normalisation. An empty tax number or no matching organisations
     * gives false without comparing names.
     */
    @LogApi(methodCode = "checkLegalPerson", methodDescription = "法人主数据检测", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public boolean checkLegalPerson(Long tenantId, String taxNum, String companyName) {
        try {
            MyThreadLocal.setObject(tenantId, taxNum);
            if(ValidatorUtil.isEmpty(taxNum)) {
                return false;
            }
            Map<String, String> params = new HashMap<>();
            params.put("tenantId", String.valueOf(tenantId));
            params.put("taxNum", taxNum);
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if(ValidatorUtil.isEmpty(orgs)) {
                return false;
            }
            // Every organisation is tried in turn, and the loop stops at the first match;
            // checkCompanyName looks only at the first.
            for(int i = 0; i < orgs.size(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                // A null companyName, or an organisation without "companyName", throws inside the
                // comparison and is wrapped by the catch below.
                String message = compareToCompanyName(org, companyName);
                if(ValidatorUtil.isEmpty(message)) {
                    return true;
                }
            }
            return false;
        }catch (Exception e) {
            logger.error("法人主数据检测异常：{}", e.getMessage());
            throw new ElephantException("法人主数据检测异常;", e);
        }

    }

    /**
     * Name check without history; returns an empty string on a match, otherwise a message.
     */
    @LogApi(methodCode = "checkLegalPersonTaxName", methodDescription = "法人主数据检测税号和名称", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public String checkLegalPersonTaxName(Long tenantId, String taxNum, String taxNumName) {
        return checkCompanyName(tenantId, taxNum, taxNumName, false, "");
    }

    /**
     * Exposes the history-aware name check; invoiceDate is passed through unchanged.
     */
    @LogApi(methodCode = "checkCompanyNameForNewOld", methodDescription = "校验公司新老名称", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public String checkCompanyNameForNewOld(Long tenantId, String taxNum, String taxNumName, boolean checkHistoryName, String invoiceDate) {
        return checkCompanyName(tenantId, taxNum, taxNumName, checkHistoryName, invoiceDate);
    }


    /**
     * Shared name check whose contract is an empty string for pass and a semicolon-terminated
     * message for fail. Blank inputs and unknown tax numbers return messages instead of throwing;
     * only lookup or comparison failures throw.
     */
    private String checkCompanyName(Long tenantId, String taxNum, String taxNumName, boolean checkHistory, String invoiceDate) {
        try {
            MyThreadLocal.setObject(tenantId, taxNum);
            if(ValidatorUtil.isEmpty(taxNum) || ValidatorUtil.isEmpty(taxNumName)) {
                return "法人主数据检测异常[税号或名称为空];";
            }
            Map<String, String> params = new HashMap<>();
            params.put("tenantId", String.valueOf(tenantId));
            params.put("taxNum", taxNum);
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if(ValidatorUtil.isEmpty(orgs)) {
                return "法人主数据不存在，请核实！;";
            }

            // Only the first organisation returned for the tax number is compared against the
            // name.
            String message = compareToCompanyName(orgs.getJSONObject(0), taxNumName);
            if(ValidatorUtil.isEmpty(message)) {
                return "";
            }

            // Without the history flag, a mismatch on the current name is final.
            if(!checkHistory) {
                return message;
            }

            // The history lookup is cached per tenant and tax number, so repeated checks for one
            // buyer reuse it.
            JSONArray jsonArray = getCompanyNameHistory(tenantId, taxNum);    //查询购方名称履历集合
            if(ValidatorUtil.isEmpty(jsonArray)) {
                return "购方名称与维护的购方信息不一致，请核实！;";
            }

            // Counts effective history entries whose name matches; one match is enough to pass.
            // For example, a buyer renamed from "A(X)" to "B(X)" passes with "A（X）" if the "A(X)"
            // entry is still effective.
            int count = 0;
            for(int i = 0; i < jsonArray.size(); i++) {
                JSONObject contentObj = jsonArray.getJSONObject(i);
                // Entries not marked effective are ignored even when their name matches.
                if(contentObj.getBoolean("effective")) {
                    if(ValidatorUtil.isEmpty(compareToCompanyName(contentObj, taxNumName))) {
                        count++;
                    }
                    if(ValidatorUtil.isNotEmpty(invoiceDate)) {

                    }
                }
            }
            if(count == 0) {
                return "购方名称与维护的购方信息不一致，请核实！;";
            } else {
                return "";
            }
        }catch (Exception e) {
            logger.error("法人主数据检测异常：{}", e.getMessage());
            throw new ElephantException("法人主数据检测异常;", e);
        }
    }

    /**
     * Returns an empty string when the names match and the mismatch message otherwise. Full-width
     * parentheses are turned into ASCII ones on both sides and case is ignored, so
     * "Acme（Shanghai）" equals "ACME(Shanghai)".
     */
    private String compareToCompanyName(JSONObject org, String taxNumName) {
        String companyName = org.getString("companyName");
        // replaceAll treats its first argument as a regex, but the full-width brackets are not
        // regex metacharacters, so a literal replacement results.
        companyName = companyName.replaceAll("（", "(").replaceAll("）", ")");
        if(!companyName.equalsIgnoreCase(taxNumName.replaceAll("（", "(").replaceAll("）", ")"))) {
            return "购方名称与维护的购方信息不一致，请核实！;";
        } else {
            return "";
        }
    }

    /**
     * True when OrgUtils finds at least one organisation for the tenant that matches every filter
     * supplied. Blank filters are omitted, so with no taxNum, companyNo or userId it is true
     * whenever the tenant has any organisation.
     */
    @LogApi(methodCode = "checkCurrentUserOrg", methodDescription = "校验当前单据或单证是否属于本组织", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public boolean checkCurrentUserOrg(Long tenantId, String taxNum, String companyNo, Long userId) {
        try {
            MyThreadLocal.setObject(tenantId, taxNum);
            Map<String, String> params = new HashMap<>();
            params.put("tenantId", String.valueOf(tenantId));
            // Filters are added only when present, so each one narrows the query and none can
            // match against an empty value.
            if(ValidatorUtil.isNotEmpty(taxNum)) {
                params.put("taxNum", taxNum);
            }
            if(ValidatorUtil.isNotEmpty(companyNo)) {
                params.put("companyNo", companyNo);
            }
            if(ValidatorUtil.isNotEmpty(userId)) {
                params.put("userId", String.valueOf(userId));
            }
                JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if(ValidatorUtil.isNotEmpty(orgs)) {
                return true;
            } else {
                return false;
            }
        }catch (Exception e) {
            logger.error("校验当前单据或单证是否属于本组织异常：{}", e.getMessage());
            throw new ElephantException("校验当前单据或单证是否属于本组织异常;", e);
        }

    }

    /**
     * Fetches the buyer's company-name history for a tax number and returns its "content" array,
     * or an empty array when "result" is absent. The URL depends only on taxNum; tenantId is used
     * only in the cache key and the logs.
     */
    @Cacheable(cacheNames = "image:getCompanyNameHistoryRedis", key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null || #result.size() == 0")
    @LogApi(methodCode = "getCompanyNameHistory", methodDescription = "获取购方信息履历集合", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public JSONArray getCompanyNameHistory(Long tenantId, String taxNum) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taxNum);
            // A null taxNum makes replace throw before any request, and the catch below wraps it.
            String url = systemPaasSettings.getCompanyNameHistoryUrl().replace("{taxNum}", taxNum);
            String token = paasTokenUtils.getLoginToken();

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            mainHeader.setMethodUrl(url);
            String responseStr = HttpUtils.doGet(url, headers, null);
            logger.debug("获取验真结果，租户ID：{}，返回结果：{}", tenantId, responseStr);

            JSONObject resultObject = JSONObject.parseObject(responseStr);
            if(ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("获取购方信息履历集合异常");
                throw new ElephantException("获取购方信息履历集合异常");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            if(!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            // A successful reply without "result" yields a new empty array, which is then not
            // cached because of the size check.
            JSONObject result = resultObject.getJSONObject("result");
            if(ValidatorUtil.isNotEmpty(result)) {
                return result.getJSONArray("content");
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            logger.error("获取购方信息履历集合异常：{}", e.getMessage());
            throw new ElephantException("获取购方信息履历集合异常;", e);
        }
    }

}
