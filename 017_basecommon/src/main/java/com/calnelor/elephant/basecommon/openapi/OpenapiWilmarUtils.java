/*
 * Sends image, invoice and return-status data to several remote endpoints over HTTP, and fetches
 * supplier, organisation and sales-bill data back. Most public methods follow one pattern. They
 * call MyThreadLocal.setObject with the tenant and bill keys and keep the returned MainHeader,
 * record the endpoint URL from OpenapiWilmarSettings on it, and return early with a message when
 * that URL is empty. They then POST a JSON body and judge the reply with isSuccess or
 * isPurchaserSuccess. A rejected reply is marked on the header and usually becomes a null return,
 * while exceptions are logged and rethrown as ElephantException. Supplier and sales-bill lookups
 * are cached through Spring's @Cacheable.
 */
package com.calnelor.elephant.basecommon.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * @Classname OpenapiWilmarUtils
 * @Description Openapi接口工具类
 */
@Component
public class OpenapiWilmarUtils {
    /**
     * Logger bound to the runtime class. Debug lines record request URLs, bodies and raw replies;
     * error lines record only the exception message.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Supplies every endpoint URL used below. Each getter is read again at each use rather than
     * held in a local variable.
     */
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;
    /**
     * Used only by getSupplierData, to fetch the value of the x-app-token header.
     */
    @Autowired
    private PaasTokenUtils paasTokenUtils;
    /**
     * Used only by checkPurchaserBillType, to look up a tenant's organisations.
     */
    @Autowired
    private OrgUtils orgUtils;

    /**
     * @return boolean
     * @Description 判断接口返回结果是否成功
     */
    private boolean isSuccess(String responseStr) {
        // contains("code") is a cheap text pre-check: a null reply, or one without the word code,
        // returns false without parsing. A reply that mentions code but is not JSON makes
        // parseObject throw, and the calling method's catch wraps that in ElephantException.
        if (null != responseStr && responseStr.contains("code")) {
            JSONObject json = JSONObject.parseObject(responseStr);
            // Success needs both a code of 1 and a non-null result key. For example,
            // {"code":1,"result":{}} passes, while {"code":1} and {"code":0,"result":{}} fail.
            if (null != json && json.getIntValue("code") == 1 && json.get("result") != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return boolean
     * @Description 判断进项接口返回结果是否成功（不要求result非空）
     */
    private boolean isPurchaserSuccess(String responseStr) {
        // Same pre-check and parse as isSuccess, but only code 1 is required, so {"code":1} with
        // no result counts as success. The two purchaser-facing methods use this check.
        if (null != responseStr && responseStr.contains("code")) {
            JSONObject json = JSONObject.parseObject(responseStr);
            if (null != json && json.getIntValue("code") == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return java.lang.String
     * @Description 原件退回处理结果同步EPM
     * @Param [tenantId, billCode, status]
     */
    @LogApi(methodCode = "origBackEpmHandleResult", methodDescription = "原件退回处理结果同步EPM", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String origBackEpmHandleResult(Long tenantId, String billCode, String status) {
        try {
            // The header returned here is what later lines fill with the URL and, on a bad reply,
            // a failure mark. The bill code is passed for both keys this call takes.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            // The URL is recorded before the emptiness check, so even the early-return case leaves
            // the empty URL on the header.
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncEpmOrigBackResultUrl());
            // With no URL configured, the method makes no request and returns a descriptive
            // message instead of null. Callers that only test for null will treat this message as
            // a reply.
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncEpmOrigBackResultUrl())) {
                return "原件退回处理结果同步EPM失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, String> params = new HashMap<>();
            // The EPM endpoint takes the bill code under businessId, whereas the MK variant below
            // sends it as formCode.
            params.put("businessId", billCode);
            params.put("status", status);
            logger.debug("原件退回处理结果同步EPM，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncEpmOrigBackResultUrl(), JSON.toJSONString(params));
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncEpmOrigBackResultUrl(), headers, JSON.toJSONString(params));
            logger.debug("原件退回处理结果同步EPM，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // A reply that passes isSuccess is returned raw; anything else marks the header failed
            // and yields null. So null means the remote side rejected the call, while request or
            // parse errors surface as ElephantException from the catch.
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            // Only the message is logged here; the full exception travels as the cause of the
            // ElephantException thrown next.
            logger.error("原件退回处理结果同步EPM异常：{}", e.getMessage());
            throw new ElephantException("原件退回处理结果同步EPM异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 原件退回处理结果同步MK
     * @Param [tenantId, billCode, status]
     */
    @LogApi(methodCode = "origBackMkHandleResult", methodDescription = "原件退回处理结果同步MK", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String origBackMkHandleResult(Long tenantId, String billCode, String status) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncMkOrigBackResultUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncMkOrigBackResultUrl())) {
                return "原件退回处理结果同步MK失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, String> params = new HashMap<>();
            // Same flow as origBackEpmHandleResult, but against the MK URL and with the bill code
            // keyed as formCode.
            params.put("formCode", billCode);
            params.put("status", status);
            logger.debug("原件退回处理结果同步MK，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncMkOrigBackResultUrl(), JSON.toJSONString(params));
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncMkOrigBackResultUrl(), headers, JSON.toJSONString(params));
            logger.debug("原件退回处理结果同步MK，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("原件退回处理结果同步MK异常：{}", e.getMessage());
            throw new ElephantException("原件退回处理结果同步MK异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步影像上传信息给sharepoint
     * @Param [tenantId, billCode, invoiceNo, invoiceCode, imageMap]
     */
    @LogApi(methodCode = "syncImageUploadInfo", methodDescription = "同步影像上传信息给sharepoint", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncImageUploadInfo(Long tenantId, String billCode, String invoiceNo, String invoiceCode, Map<String, Object> imageMap) {
        try {
            // Invoice number and code are passed too, so the log header is keyed by them as well
            // as by the bill code.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode, invoiceNo, invoiceCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncSharepointUploadUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncSharepointUploadUrl())) {
                return "同步影像上传信息给sharepoint失败，接口地址为空";
            }
            // Only an imageBase64 entry that is present but empty stops the call; if the key is
            // absent, the map is sent as is. This check runs after the URL check, so an empty URL
            // takes precedence over an empty image.
            if (imageMap.containsKey("imageBase64") && ValidatorUtil.isEmpty(imageMap.get("imageBase64"))) {
                logger.warn("影像地址为空");
                // Marked failed with no response body, because no request was sent.
                mainHeader.fail("影像地址为空", null);
                return null;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // The caller's map is serialised whole as the request body. This method adds no fields
            // of its own.
            String param = JSON.toJSONString(imageMap);
            // Unlike the other methods, this debug line leaves out the body, which may carry a
            // base64 image.
            logger.debug("同步影像上传信息给sharepoint，租户ID：{}，请求地址：{}", tenantId, openapiWilmarSettings.getSyncSharepointUploadUrl());
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncSharepointUploadUrl(), headers, param);
            logger.debug("同步影像上传信息给sharepoint，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步影像上传信息给sharepoint异常：{}", e.getMessage());
            throw new ElephantException("同步影像上传信息给sharepoint异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步影像删除信息给sharepoint
     * @Param [tenantId, billCode, imageUrls]
     */
    @LogApi(methodCode = "syncImageDeleteInfo", methodDescription = "同步影像删除信息给sharepoint", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncImageDeleteInfo(Long tenantId, String billCode, List<String> imageUrls) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncSharepointDeleteUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncSharepointDeleteUrl())) {
                return "同步影像删除信息给sharepoint失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, Object> params = new HashMap<>();
            // The bill code goes under barCode and the list of image paths under paths.
            params.put("barCode", billCode);
            params.put("paths", imageUrls);
            String param = JSON.toJSONString(params);
            logger.debug("同步影像删除信息给sharepoint，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncSharepointDeleteUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncSharepointDeleteUrl(), headers, param);
            logger.debug("同步影像删除信息给sharepoint，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步影像删除信息给sharepoint异常：{}", e.getMessage());
            throw new ElephantException("同步影像删除信息给sharepoint异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步发票修改信息给sharepoint
     * @Param [tenantId, billCode, invoiceNo, invoiceCode, imageMap]
     */
    @LogApi(methodCode = "syncImageModifyInfo", methodDescription = "同步发票修改信息给sharepoint", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncImageModifyInfo(Long tenantId, String billCode, String invoiceNo, String invoiceCode, Map<String, Object> imageMap) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode, invoiceNo, invoiceCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncSharepointModifyUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncSharepointModifyUrl())) {
                return "同步发票修改信息给sharepoint失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // As in syncImageUploadInfo, the caller's map is the whole body, but here there is no
            // imageBase64 check and the body is logged.
            String param = JSON.toJSONString(imageMap);
            logger.debug("同步发票修改信息给sharepoint，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncSharepointModifyUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncSharepointModifyUrl(), headers, param);
            logger.debug("同步发票修改信息给sharepoint，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步发票修改信息给sharepoint异常：{}", e.getMessage());
            throw new ElephantException("同步发票修改信息给sharepoint异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步取回原件给sharepoint
     * @Param [tenantId, billCode, imageUrl]
     */
    @LogApi(methodCode = "syncOriginalBackInfo", methodDescription = "同步取回原件给sharepoint", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncOriginalBackInfo(Long tenantId, String billCode, List<String> imageUrl) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            // Posts to the same delete URL, with the same barCode/paths body shape, as
            // syncImageDeleteInfo; only its log texts and LogApi method code differ.
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncSharepointDeleteUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncSharepointDeleteUrl())) {
                return "同步取回原件给sharepoint失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, Object> params = new HashMap<>();
            params.put("barCode", billCode);
            params.put("paths", imageUrl);
            String paramStr = JSON.toJSONString(params);
            logger.debug("同步取回原件给sharepoint，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncSharepointDeleteUrl(), paramStr);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncSharepointDeleteUrl(), headers, paramStr);
            logger.debug("同步取回原件给sharepoint，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步取回原件给sharepoint异常：{}", e.getMessage());
            throw new ElephantException("同步取回原件给sharepoint异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 单据带有MK标识同步影像地址MK
     * @Param [tenantId, billCode, imageUrls]
     */
    @LogApi(methodCode = "syncImageUrlExpense", methodDescription = "单据带有MK标识同步影像地址MK", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncImageUrlExpense(Long tenantId, String billCode, List<String> imageUrls) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncMkImageUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncMkImageUrl())) {
                return "单据带有MK标识同步影像地址MK失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, Object> params = new HashMap<>();
            // The MK image endpoint gets the bill code as formCode and the image URL list as
            // invoiceImageUrls.
            params.put("formCode", billCode);
            params.put("invoiceImageUrls", imageUrls);
            logger.debug("单据带有MK标识同步影像地址MK，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncMkImageUrl(), JSON.toJSONString(params));
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncMkImageUrl(), headers, JSON.toJSONString(params));
            logger.debug("单据带有MK标识同步影像地址MK，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("单据带有MK标识同步影像地址MK异常：{}", e.getMessage());
            throw new ElephantException("单据带有MK标识同步影像地址MK异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步封面发票清单给SAP
     * @Param [tenantId, billCode, ticketMap]
     */
    @LogApi(methodCode = "syncBillTicketInfoForSAP", methodDescription = "同步封面发票清单给SAP", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncBillTicketInfoForSAP(Long tenantId, String billCode, Map<String, Object> ticketMap) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncSapArchiveUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncSapArchiveUrl())) {
                return "同步封面发票清单给SAP失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // The ticket map is passed through unchanged as the JSON body.
            String param = JSON.toJSONString(ticketMap);
            logger.debug("同步封面发票清单给SAP，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncSapArchiveUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncSapArchiveUrl(), headers, param);
            logger.debug("同步封面发票清单给SAP，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // Unlike most methods here, this one returns the raw reply even when isSuccess fails;
            // the failure is only marked on the header. The caller must inspect the body itself,
            // and a null reply passes through as null.
            if (!isSuccess(responseStr)) {
                mainHeader.fail("接口返回结果异常", responseStr);
            }
            return responseStr;
        } catch (Exception e) {
            logger.error("同步封面发票清单给SAP异常：{}", e.getMessage());
            throw new ElephantException("同步封面发票清单给SAP异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步审核信息给EPM
     * @Param [tenantId, billCode, ticketMap]
     */
    @LogApi(methodCode = "syncBillImageInfoForEPM", methodDescription = "同步审核信息给EPM", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncBillImageInfoForEPM(Long tenantId, String billCode, Map<String, Object> ticketMap) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncEpmInfoUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncEpmInfoUrl())) {
                return "同步审核信息给EPM失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // Same pass-through body as the SAP call, but a rejected reply yields null rather than
            // the raw text.
            String param = JSON.toJSONString(ticketMap);
            logger.debug("同步审核信息给EPM，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncEpmInfoUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncEpmInfoUrl(), headers, param);
            logger.debug("同步审核信息给EPM，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步审核信息给EPM异常：{}", e.getMessage());
            throw new ElephantException("同步审核信息给EPM异常", e);
        }
    }

    /**
     * 下发单据影像结构化数据给CVM，返回原始响应，由调用方判断结果
     */
    @LogApi(methodCode = "syncBillImageInfoForCVM", methodDescription = "下发单据影像信息给CVM", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncBillImageInfoForCVM(Long tenantId, String billCode, List<Map<String, Object>> cvmList) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncCvmInfoUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncCvmInfoUrl())) {
                return "下发单据影像信息给CVM失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // The body is a JSON array with one element per map in cvmList, not a JSON object.
            String param = JSON.toJSONString(cvmList);
            logger.debug("下发单据影像信息给CVM，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncCvmInfoUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncCvmInfoUrl(), headers, param);
            logger.debug("下发单据影像信息给CVM，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // The raw reply goes back for the caller to judge. The header still gets a failure
            // mark whenever isSuccess rejects the reply, for example a reply with code 1 but no
            // result.
            if (!isSuccess(responseStr)) {
                mainHeader.fail("接口返回结果异常", responseStr);
            }
            return responseStr;
        } catch (Exception e) {
            logger.error("下发单据影像信息给CVM异常：{}", e.getMessage());
            throw new ElephantException("下发单据影像信息给CVM异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 同步单证影像数据给purchaser
     * @Param [tenantId, billCode, billTicketList]
     */
    @LogApi(methodCode = "syncTicketImageForPurchaser", methodDescription = "同步单证影像数据给purchaser", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String syncTicketImageForPurchaser(Long tenantId, String billCode, List<Map<String, Object>> billTicketList) {
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, billCode, billCode);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncPurchaserImageUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncPurchaserImageUrl())) {
                return "同步单证影像数据给purchaser失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // Sends the ticket list as a JSON array.
            String param = JSON.toJSONString(billTicketList);
            logger.debug("同步单证影像数据给purchaser，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncPurchaserImageUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncPurchaserImageUrl(), headers, param);
            logger.debug("同步单证影像数据给purchaser，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // Uses the looser purchaser check, so a reply of {"code":1} with no result is returned
            // as success.
            if (isPurchaserSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("同步单证影像数据给purchaser异常：{}", e.getMessage());
            throw new ElephantException("同步单证影像数据给purchaser异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 退回处理状态给进项
     * @Param [backResultEntityList]
     */
    @LogApi(methodCode = "ticketBackResult", methodDescription = "退回处理状态给进项", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public String backResultForPurchaser(List<TicketBackResultEntity> backResultEntityList) {
        try {
            // The tenant of the first entry stands for the whole batch. An empty list throws
            // IndexOutOfBoundsException here, before any header is set, and the catch turns it
            // into ElephantException.
            Long tenantId = backResultEntityList.get(0).getTenantId();
            // joining() has no separator, so invoice numbers "001" and "002" become the log key
            // "001002". A null invoice number appears as the text "null".
            String number = backResultEntityList.stream().map(TicketBackResultEntity::getInvoiceNo).collect(Collectors.joining());
            String invoiceCodes = backResultEntityList.stream().map(TicketBackResultEntity::getInvoiceCode).collect(Collectors.joining());
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, number, number, invoiceCodes);
            // Unlike the other methods, this one reads the list and sets up the header before the
            // URL check.
            mainHeader.setMethodUrl(openapiWilmarSettings.getSyncBackResult());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSyncBackResult())) {
                return "退回处理状态给进项失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // The entity list is serialised as a JSON array through fastjson's bean mapping.
            String param = JSONObject.toJSONString(backResultEntityList);
            logger.debug("退回处理状态给进项，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSyncBackResult(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSyncBackResult(), headers, param);
            logger.debug("退回处理状态给进项，租户ID：{}，返回结果：{}", tenantId, responseStr);
            if (isPurchaserSuccess(responseStr)) {
                return responseStr;
            }
            mainHeader.fail("接口返回结果异常", responseStr);
            return null;
        } catch (Exception e) {
            logger.error("退回处理状态给进项异常：{}", e.getMessage());
            throw new ElephantException("退回处理状态给进项异常", e);
        }
    }

    /**
     * @return com.alibaba.fastjson.JSONObject
     * @Description 获取供应商信息
     * @Param [identifierNo, taxNo]
     */
    @Cacheable(cacheNames = "image:supplierDataCache", key = "#root.args[0]+ ':' + #root.args[1]", unless = "#result == null || #result.size() == 0")
    @LogApi(methodCode = "getSupplierData", methodDescription = "获取供应商信息", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public JSONObject getSupplierData(String identifierNo, String taxNo) {
        // Results are cached under the two arguments joined by a colon. A null or empty result is
        // not cached, so a failed lookup is tried again next time. Only non-empty arguments go
        // into the request body, and at least one is required.
        Map<String, String> params = new HashMap<>();
        if (ValidatorUtil.isNotEmpty(identifierNo)) {
            params.put("identifierNo", identifierNo);
        }
        if (ValidatorUtil.isNotEmpty(taxNo)) {
            params.put("taxNo", taxNo);
        }
        // With neither value given, nothing is sent. A header is still registered with a fixed
        // label, and the null returned here is kept out of the cache by the unless clause.
        if (params.size() == 0) {
            MyThreadLocal.setObject(null, "获取供应商信息");
            return null;
        }
        // When both identifierNo and taxNo are present, HashMap order, not insertion order,
        // decides which value keys the log header.
        MainHeader mainHeader = MyThreadLocal.setObject(null, params.values().iterator().next());
        try {
            // Unlike the sync methods, this one does not check the URL for emptiness.
            String url = openapiWilmarSettings.getSupplierDataUrl();

            // The token is fetched on every uncached call and sent as x-app-token.
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            logger.debug("获取供应商信息，请求地址：{}，入参：{}", url, JSON.toJSONString(params));
            mainHeader.setMethodUrl(url);
            // Uses doPost with a null third argument rather than doJsonPost, passing the JSON body
            // as a string.
            String responseStr = HttpUtils.doPost(url, headers, null, JSON.toJSONString(params));
            logger.debug("获取供应商信息，返回结果：{}", responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            // A null or empty parse result is treated as an error rather than as "no supplier".
            if (ValidatorUtil.isEmpty(resultObject)) {
                logger.warn("获取供应商信息异常");
                throw new ElephantException("获取供应商信息异常");
            }
            String respCode = resultObject.getString("code");
            String respMsg = resultObject.getString("message");
            // code is read as a string, so a numeric 1 in the reply also reads as "1"; any other
            // code throws with the remote message. The catch below rewraps every such exception,
            // so callers see the generic message with the remote one as its cause.
            if (!"1".equals(respCode)) {
                throw new ElephantException(respMsg);
            }
            // May return null when the reply has code 1 but no result object; such a null is not
            // cached.
            return resultObject.getJSONObject("result");
        } catch (Exception e) {
            logger.error("获取供应商信息异常：{}", e.getMessage());
            throw new ElephantException("获取供应商信息异常", e);
        }
    }

    /**
     * @return java.lang.String
     * @Description 获取供应商编号
     * @Param [sellerTaxNo]
     */
    @Cacheable(cacheNames = "image:supplierDataCache", key = "#root.args[0]", unless = "#result == null || #result eq ''")
    @LogApi(methodCode = "getSellerCompanyNo", methodDescription = "获取供应商编号", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public String getSellerCompanyNo(String sellerTaxNo) {
        // Cached under the bare tax number, in the same cache name as getSupplierData, whose keys
        // contain a colon. Empty-string results are not cached.
        try {
            // Every failure path, including an exception from the supplier lookup, ends in an
            // empty string rather than an exception.
            if (ValidatorUtil.isEmpty(sellerTaxNo)) {
                return "";
            }
            // Looks up by tax number only, so the supplier request carries just taxNo.
            JSONObject result = getSupplierData(null, sellerTaxNo);
            if (ValidatorUtil.isEmpty(result)) {
                return "";
            }
            // Returns "" when identifierNo is missing or empty; otherwise the next line returns
            // it.
            if (!ValidatorUtil.isNotEmpty(result.getString("identifierNo"))) {
                return "";
            }
            return result.getString("identifierNo");
        } catch (Exception e) {
            // The exception is logged without context and swallowed; control falls through to the
            // empty-string return.
            logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * @return boolean
     * @Description 校验购方是否有该单据类型
     * @Param [tenantId, purchaserTaxNo, billEntityCode]
     */
    @LogApi(methodCode = "checkPurchaserBillType", methodDescription = "校验购方是否有该单据类型", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PHOENIX)
    public boolean checkPurchaserBillType(Long tenantId, String purchaserTaxNo, String billEntityCode) {
        // The header is set outside the try, so only the lookup and the scan fall back to false on
        // error.
        MyThreadLocal.setObject(tenantId, purchaserTaxNo);
        try {
            Map<String, String> params = new HashMap<>();
            // With no tax number, the query has only withExtendParams, so every organisation that
            // OrgUtils returns for the tenant is scanned.
            if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
                params.put("taxNum", purchaserTaxNo);
            }
            // Asks OrgUtils to include each organisation's extensions array, which the loops below
            // read.
            params.put("withExtendParams", "extensions");
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            JSONObject org;
            JSONArray exts;
            JSONObject ext;
            // Returns true at the first organisation with a matching extension; organisations
            // without extensions are skipped.
            for (int i = 0; i < orgs.size(); i++) {
                org = orgs.getJSONObject(i);
                exts = org.getJSONArray("extensions");
                if (ValidatorUtil.isEmpty(exts)) {
                    continue;
                }
                for (int j = 0; j < exts.size(); j++) {
                    ext = exts.getJSONObject(j);
                    // The match is a substring test: an extensionValue of "A01,B02" matches
                    // billEntityCode "A01", and would also match "A0". A null extensionValue or a
                    // null orgs array throws, and the catch returns false.
                    if ("billEntityCode".equals(ext.getString("extensionKey")) &&
                            ext.getString("extensionValue").contains(billEntityCode)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // Any error is logged and reported as "no such bill type" rather than rethrown.
            logger.error("校验购方是否有该单据类型异常：{}", e.getMessage());
            return false;
        }
    }

    /**
     * @return java.lang.String
     * @Description 获取进项业务单信息
     * @Param [tenantId, salesbillNo]
     */
    @Cacheable(cacheNames = "image:getSalesbillInfoRedis", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null || #result.length() == 0")
    @LogApi(methodCode = "getSalesbillInfo", methodDescription = "获取进项业务单信息", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public String getSalesbillInfo(Long tenantId, String salesbillNo) {
        // Cached under the tenant and bill number joined by a colon, but only when the reply text
        // is non-null and non-empty. The raw reply is cached whatever its code, and so is the
        // message returned for an empty URL.
        try {
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, salesbillNo, salesbillNo);
            mainHeader.setMethodUrl(openapiWilmarSettings.getSalesbillInfoUrl());
            if (StringHelp.safeIsEmpty(openapiWilmarSettings.getSalesbillInfoUrl())) {
                return "获取进项业务单信息失败，接口地址为空";
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            Map<String, Object> params = new HashMap<>();
            params.put("salesbillNo", salesbillNo);
            String param = JSON.toJSONString(params);
            logger.debug("获取进项业务单信息，租户ID：{}，请求地址：{}，入参：{}", tenantId, openapiWilmarSettings.getSalesbillInfoUrl(), param);
            String responseStr = HttpUtils.doJsonPost(openapiWilmarSettings.getSalesbillInfoUrl(), headers, param);
            logger.debug("获取进项业务单信息，租户ID：{}，返回结果：{}", tenantId, responseStr);
            // No success check is made here; the raw text goes back and checkSalesbill interprets
            // the code.
            return responseStr;
        } catch (Exception e) {
            logger.error("获取进项业务单信息异常：{}", e.getMessage());
            throw new ElephantException("获取进项业务单信息异常", e);
        }
    }

    /**
     * @return com.alibaba.fastjson.JSONObject
     * @Description 校验结算单是否存在
     * @Param [tenantId, salesbillNo]
     */
    @LogApi(methodCode = "checkSalesbill", methodDescription = "校验结算单是否存在", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public JSONObject checkSalesbill(Long tenantId, String salesbillNo) {
        // Starts as an empty object, so every non-matching path returns {} rather than null.
        JSONObject result = new JSONObject();
        try {
            MyThreadLocal.setObject(tenantId, salesbillNo);
            // A reply that is not JSON, such as the message returned for an empty URL, makes
            // parseObject below throw, and the catch wraps that error.
            String responseStr = getSalesbillInfo(tenantId, salesbillNo);
            if (ValidatorUtil.isEmpty(responseStr)) {
                return result;
            }
            JSONObject resultJson = JSONObject.parseObject(responseStr);
            if (ValidatorUtil.isEmpty(resultJson)) {
                return result;
            }
            String code = resultJson.getString("code");
            // Only code "1" with a non-empty result object fills the output; otherwise {} is
            // returned.
            if ("1".equals(code) && ValidatorUtil.isNotEmpty(resultJson.getJSONObject("result"))) {
                JSONObject resultobj = resultJson.getJSONObject("result");
                result.put("salesbillNo", resultobj.getString("salesbillNo"));
                // Without detail rows, the output holds only salesbillNo.
                JSONArray detail = resultobj.getJSONArray("detail");
                if (ValidatorUtil.isNotEmpty(detail)) {
                    // Example: detail
                    // [{currencyKey:"cny",purchasingDocumentNumber:"P1"},{currencyKey:"usd",purchasingDocumentNumber:"P2"},{}]
                    // gives currencyKey "CNY" and orderNo "P1,P2".
                    String currencyKey = "";
                    List<String> orderNoList = Lists.newArrayList();
                    for (int i = 0; i < detail.size(); i++) {
                        JSONObject contentObj = detail.getJSONObject(i);
                        // Takes only the first non-empty currencyKey, upper-cased; later rows
                        // cannot replace it.
                        if (ValidatorUtil.isEmpty(currencyKey) && ValidatorUtil.isNotEmpty(contentObj.getString("currencyKey"))) {
                            currencyKey = contentObj.getString("currencyKey").toUpperCase();
                        }
                        // Rows without a purchase document number are skipped, and duplicate
                        // numbers are kept.
                        if (ValidatorUtil.isNotEmpty(contentObj.getString("purchasingDocumentNumber"))) {
                            orderNoList.add(contentObj.getString("purchasingDocumentNumber"));
                        }
                    }
                    // If no row had a currencyKey, the output still gets an empty string here;
                    // likewise orderNo becomes "" when no numbers were found.
                    result.put("currencyKey", currencyKey);
                    result.put("orderNo", orderNoList.stream().collect(Collectors.joining(",")));
                }
            }
            return result;
        } catch (Exception e) {
            // Failures from the lookup or from parsing are logged and rethrown as
            // ElephantException, with the original as the cause.
            logger.error("校验当前单据或单证是否属于本组织异常：{}", e.getMessage());
            throw new ElephantException("校验当前单据或单证是否属于本组织异常", e);
        }
    }


}
