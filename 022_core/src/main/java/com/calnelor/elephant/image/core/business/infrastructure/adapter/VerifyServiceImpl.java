/*
 * Sends ticket verification requests and fetches their results through one HTTP gateway, and keeps
 * a per-ticket flag in Redis. Each verify method records its identifiers in MyThreadLocal and
 * passes its configured action name to executeVerify, which posts the request as JSON. Each result
 * getter passes a task id and an action to executeVerifyResult, which issues a GET. Every call
 * goes to gatewayHost, so only the action header tells the operations apart. The three flag
 * methods share one key format, and all of them are switched off when verifyTagCacheExpire is 0.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VerifyServiceImpl implements VerifyService {

    private static final Logger log = LoggerFactory.getLogger(VerifyServiceImpl.class);

    /**
     * Single target URL for every POST and GET in this class; the operation is chosen by the
     * action header, not by the path.
     */
    @Value("${xforce.janus.gatewayHost:''}")
    private String gatewayHost;

    @Value("${xforce.janus.rpcType:'http'}")
    private String rpcType;

    /**
     * Sent on both submissions and result queries, while uiaSign below is sent only on
     * submissions.
     */
    @Value("${xforce.janus.authentication:''}")
    private String authentication;

    @Value("${xforce.janus.uiaSign:''}")
    private String uiaSign;

    /**
     * Each action name here and below is sent unchanged as the action header and is also stored as
     * the method URL on the thread-local header.
     */
    @Value("${xforce.janus.invoiceVerifyAction:''}")
    private String invoiceVerifyAction;

    @Value("${xforce.janus.flightVerifyAction:''}")
    private String flightVerifyAction;

    @Value("${xforce.janus.ofdVerifyAction:''}")
    private String ofdVerifyAction;

    @Value("${xforce.janus.invoiceVerifyResultAction:''}")
    private String invoiceVerifyResultAction;

    @Value("${xforce.janus.flightVerifyResultAction:''}")
    private String flightVerifyResultAction;

    @Value("${xforce.janus.ofdVerifyResultAction:''}")
    private String ofdVerifyResultAction;

    @Value("${xforce.janus.pdfVerifyAction:''}")
    private String pdfVerifyAction;
    //票据查验状态缓存
    private static final String VERIFY_TAG_CACHE_INIT_VALUE = "0";
    //票据查验状态缓存过期时间，为0时不使用缓存
    @Value("${verifyTagCache.expire: 60000}")
    private Long verifyTagCacheExpire;

    @Autowired
    private RedisUtils redisUtils;

    @Override
    @LogApi(methodCode = "invoiceVerifyRequest", methodDescription = "发送发票验真",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String invoiceVerifyRequest(Long tenantId, VerifyRequest verifyRequest) {
        // The invoice number is passed twice, together with the invoice code; executeVerify later
        // sets the action on the returned header object.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyRequest.getInvoiceNo(), verifyRequest.getInvoiceNo(), verifyRequest.getInvoiceCode());
        return executeVerify(tenantId, verifyRequest, invoiceVerifyAction, mainHeader);
    }

    @Override
    @LogApi(methodCode = "flightVerifyRequest", methodDescription = "发送行程单验真",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String flightVerifyRequest(Long tenantId, VerifyRequest verifyRequest) {
        // Only the e-ticket number is recorded here, but executeVerify still builds serialNo from
        // the invoice number and falls back to the tenant id.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyRequest.getEticketNo());
        return executeVerify(tenantId, verifyRequest, flightVerifyAction, mainHeader);
    }

    @Override
    @LogApi(methodCode = "ofdVerifyRequest", methodDescription = "发送OFD验签",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String ofdVerifyRequest(Long tenantId, VerifyRequest verifyRequest, String fileName) {
        // fileName goes only into the thread-local header; it is not sent to the gateway.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, fileName);
        return executeVerify(tenantId, verifyRequest, ofdVerifyAction, mainHeader);
    }

    @Override
    @LogApi(methodCode = "pdfVerifyAction", methodDescription = "发送PDF验签",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String pdfVerifyRequest(Long tenantId, VerifyRequest verifyRequest) {
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, verifyRequest.getInvoiceNo(), verifyRequest.getInvoiceNo(), verifyRequest.getInvoiceCode());
        return executeVerify(tenantId, verifyRequest, pdfVerifyAction, mainHeader);
    }

    /**
     * Builds the header map, serializes the whole request with fastjson and posts it, then returns
     * the raw response text unparsed. Any exception from serialization or from the post is logged
     * and rethrown wrapped in ElephantException, so callers see a single exception type.
     */
    private String executeVerify(Long tenantId, VerifyRequest verifyRequest, String action, MainHeader mainHeader) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", String.valueOf(tenantId));
            headers.put("uiaSign", uiaSign);
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("Accept-Encoding", "deflate");
            // Example: with tenant 1001 and a null or empty invoice number, serialNo is "1001";
            // with invoice number 12345678, it is "12345678".
            String serialNo = ValidatorUtil.isNotEmpty(verifyRequest.getInvoiceNo()) ? verifyRequest.getInvoiceNo() : String.valueOf(tenantId);
            headers.put("serialNo", serialNo);
            headers.put("authentication", authentication);
            headers.put("action", action);
            String body = JSON.toJSONString(verifyRequest);
            log.info("发起验真，租户ID：{}，入参：{}", tenantId, body);
            // This is set before the post, so the header already carries the action if the call
            // throws.
            mainHeader.setMethodUrl(action);
            // Query parameters are null because the JSON body carries the whole request.
            String responseStr = HttpUtils.doPost(gatewayHost, headers, null, body);
            log.info("发起验真，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            log.error("发起验真异常：{}", e.getMessage());
            throw new ElephantException("发起验真异常;", e);
        }
    }

    @Override
    @LogApi(methodCode = "getInvoiceVerifyResult", methodDescription = "获取发票验真结果",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String getInvoiceVerifyResult(Long tenantId, String taskId) {
        // The three result getters differ only in their action name and share the same GET path.
        return executeVerifyResult(tenantId, taskId, invoiceVerifyResultAction);
    }

    @Override
    @LogApi(methodCode = "getFlightVerifyResult", methodDescription = "获取行程单验真结果",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String getFlightVerifyResult(Long tenantId, String taskId) {
        return executeVerifyResult(tenantId, taskId, flightVerifyResultAction);
    }

    @Override
    @LogApi(methodCode = "getOfdVerifyResult", methodDescription = "获取OFD验真结果",
            systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String getOfdVerifyResult(Long tenantId, String taskId) {
        return executeVerifyResult(tenantId, taskId, ofdVerifyResultAction);
    }

    @Override
    public boolean initVerifyCacheTag(Long ticketId) {
        // When the expiry is 0, nothing is written and true is returned as if the write had
        // succeeded.
        if (checkCacheKeyExpire(verifyTagCacheExpire)) {
            return true;
        }

        // Stores "0" under imagev2:verifyTag:<ticketId> with the configured expiry and returns
        // whatever RedisUtils.set reports.
        return redisUtils.set(getVerifyCacheKey(ticketId), VERIFY_TAG_CACHE_INIT_VALUE, verifyTagCacheExpire);
    }

    @Override
    public void clearVerifyCacheTag(Long ticketId) {
        if (checkCacheKeyExpire(verifyTagCacheExpire)) {
            return;
        }
        // The delete call takes an array of keys, so the single key is wrapped in one.
        String[] cacheKeys = new String[]{getVerifyCacheKey(ticketId)};
        redisUtils.del(cacheKeys);
    }

    private String getVerifyCacheKey(Long ticketId) {
        // Example: ticket 42 gives the key "imagev2:verifyTag:42".
        return String.format("%s:%d", "imagev2:verifyTag", ticketId);
    }

    private boolean checkCacheKeyExpire(Long expire) {
        // This is the only switch for all three flag methods; the Long is unboxed for the
        // comparison.
        return expire == 0L;
    }

    @Override
    public boolean getVerifyCacheTag(Long ticketId) {
        if (checkCacheKeyExpire(verifyTagCacheExpire)) {
            return true;
        }

        String cacheKey = getVerifyCacheKey(ticketId);
        // Returns false only when the key exists and holds "0". Trace: after
        // initVerifyCacheTag(42) the result is false; after clearVerifyCacheTag(42) or expiry the
        // key is gone and the result is true; any other stored value also gives true.
        return !redisUtils.hasKey(cacheKey) || !VERIFY_TAG_CACHE_INIT_VALUE.equals(redisUtils.get(cacheKey));
    }

    private String executeVerifyResult(Long tenantId, String taskId, String action) {
        try {
            // Unlike the submissions, the thread-local header is set inside the try, so a failure
            // there is also wrapped.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, taskId);
            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", String.valueOf(tenantId));
            // The task id goes out twice, as task-id and as serialNo. There is no uiaSign header
            // and no body.
            headers.put("task-id", taskId);
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("Accept-Encoding", "deflate");
            headers.put("serialNo", taskId);
            headers.put("authentication", authentication);
            headers.put("action", action);
            log.debug("获取验真结果，租户ID：{}，请求地址：{}", tenantId, action);
            mainHeader.setMethodUrl(action);
            // GET with no query parameters; the response text is returned as is, and errors are
            // wrapped below.
            String responseStr = HttpUtils.doGet(gatewayHost, headers, null);
            log.debug("获取验真结果，租户ID：{}，返回结果：{}", tenantId, responseStr);
            return responseStr;
        } catch (Exception e) {
            log.error("获取验真结果失败：{}", e.getMessage());
            throw new ElephantException("获取验真结果失败;", e);
        }
    }

}
