/*
 * Re-sends a bill's or a single image's data to downstream systems. check accepts a request that
 * has a bill code or a positive image id. process passes a bill code to BillReuploadService. With
 * only an image id, it looks up the image's ticket, pushes that image to SharePoint through
 * sendSharePoint, and then sends it to the purchaser queue through sendPurchaser. sendSharePoint
 * hands each OpenapiWilmarUtils reply to updateImageUrl, which writes the returned image URLs back
 * onto image rows. Failures in either push surface as ElephantException, so the purchaser push
 * only runs after SharePoint has succeeded or had nothing to send.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ReUploadRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ReUploadProcess extends AbstractProcess<ReUploadRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private OpenapiService openapiService;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;
    @Autowired
    private ImageService imageService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private LogMqUtils logMqUtils;
    @Autowired
    private BillReuploadService billReuploadService;

    @Override
    protected void check(ReUploadRequest reUploadRequest) throws ValidationException {
        // Base validation runs first. The request is then rejected only when both keys are
        // unusable: bill code "" with image id 0 fails, while bill code "" with image id 5 passes.
        super.check(reUploadRequest);
        if (ValidatorUtil.isEmpty(reUploadRequest.getBillCode())
                && (null == reUploadRequest.getImageId() || reUploadRequest.getImageId() <= 0)) {
            throw new ValidationException("参数不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ReUploadRequest reUploadRequest) throws RuntimeException {

        // The tenant from the logged-in user scopes every downstream lookup and push in both
        // branches.
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        final Long tenantId = authorizedUser.getTenantId();

        String billCode = reUploadRequest.getBillCode();
        // A non-empty bill code takes priority, and any image id on the same request is then
        // ignored.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billReuploadService.billReupload(tenantId, billCode, reUploadRequest.getOperateType(),
                    authorizedUser.getId(), authorizedUser.getUsername(), reUploadRequest.getOperateFlag());
        } else if (null != reUploadRequest.getImageId() && reUploadRequest.getImageId() > 0) {
            //查询单证id,单证编码
            TicketEntity ticket = ticketService.selectBaseTicketByImageID(reUploadRequest.getImageId())
                    .stream().findFirst().orElse(null);
            // Only the first ticket returned for the image is used. If there is none, the request
            // fails as a validation error before anything is sent.
            if (null == ticket) {
                throw new ValidationException("未发现单证数据；");
            }
            // A one-element list holding the ticket's own image id, shared by the SharePoint and
            // purchaser pushes.
            List<Long> imageIds = Arrays.asList(ticket.getImageId());
            //sp下发
            this.sendSharePoint(tenantId, imageIds, new ArrayList<>());
            //进项下发
            this.sendPurchaser(tenantId, imageIds, ticket.getBillCode());
        }
        // Both branches return the same success message. Errors from either branch leave as
        // exceptions rather than a failed response.
        return CommonResponse.ok("重新下发成功；");
    }

    /**
     * 下发sharepoint
     */
    private void sendSharePoint(Long tenantId, List<Long> imageIds, List<String> mkList) {
        // One map per ticket is built for SharePoint. An empty result only logs and returns, so
        // process still goes on to the purchaser push.
        List<Map<String, Object>> ticketList = openapiService.pushTicketImageInfoSharePoint(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketList)) {
            logger.info("无数据可下发SharePoint；");
            return;
        }
        // The try wraps the whole loop, so the first failing ticket stops the remaining ones. Any
        // exception, including the one thrown for a false flag, is rethrown as the generic
        // SharePoint call error.
        try {
            ticketList.forEach(map -> {
                String invoiceNo = "";
                String invoiceCode = "";
                // The map's id entry is removed before the map is posted as the upload payload.
                map.remove("id");
                // invoiceNumber and invoiceBatchID become the invoice number and code arguments. A
                // missing one stays "".
                if (null != map.get("invoiceNumber")) {
                    invoiceNo = map.get("invoiceNumber").toString();
                }
                if (null != map.get("invoiceBatchID")) {
                    invoiceCode = map.get("invoiceBatchID").toString();
                }
                String response = openapiWilmarUtils
                        .syncImageUploadInfo(tenantId, "", invoiceNo, invoiceCode, map);

                // An empty bill type and isBill false mean the expense-bill branch in
                // updateImageUrl never runs here, so mkList stays empty.
                boolean flag = updateImageUrl(response, mkList, "",  "",false);
                if (!flag) {
                    throw new ElephantException("下发SharePoint异常");
                }
            });
        } catch (Exception e) {
            logger.error("SharePoint异常", e);
            throw new ElephantException("SharePoint调用异常；");
        }
    }

    /**
     * Returns true only when the reply parses with code 1 and a non-empty result array, and every
     * entry yields an image id. An entry without an id sets the result to false, but the loop
     * still updates the entries after it.
     */
    private boolean updateImageUrl(String response, List<String> mkList,  String billTypeCode, String billCode, boolean isBill){
        // A null reply or one with no "code" text is treated as failure without being parsed.
        if (null == response || !response.contains("code")) {
            return false;
        }
        JSONObject json = JSONObject.parseObject(response);
        if (null == json || json.get("code") == null || !json.getInteger("code").equals(1)
                || json.get("result") == null) {
            return false;
        }
        JSONArray imageArray = json.getJSONArray("result");
        if (null == imageArray || imageArray.size() <= 0) {
            return false;
        }

        // The result array is re-read as a list of string maps so each entry's imgNo and imgUrl
        // can be read by key.
        List<Map<String, String>> imageList = JSONArray
                .parseObject(imageArray.toString(), List.class);
        boolean flag = true;
        for (int i = 0; i < imageList.size(); i++) {
            Map<String, String> imageInfo = imageList.get(i);
            String imageIdStr = "";
            if (imageInfo.containsKey("imgNo") && !StringHelp.safeIsEmpty(imageInfo.get("imgNo"))) {
                // The image id is the text before the first dot of imgNo: "1024.jpg" gives "1024",
                // which is then used as the image row id.
                imageIdStr = imageInfo.get("imgNo").substring(0, imageInfo.get("imgNo").indexOf("."));
            }
            if (StringHelp.safeIsEmpty(imageIdStr)) {
                flag = false;
            } else {
                ImageEntity imageEntity = new ImageEntity();
                // The stored local URL is the configured image URL prefix joined directly to the
                // relative imgUrl from the reply.
                imageEntity.setFileUrlLocal(openapiWilmarSettings.getImageUrlPrefix() + imageInfo.get("imgUrl"));
                imageEntity.setId(Long.valueOf(imageIdStr));
                //sp回传图片地址，更新image表
                imageService.updateImageSelective(imageEntity);

                // URLs are collected only for bill type "expensesBill" with a bill code ending in
                // "M". With isBill true, entry 0 is skipped, so of three returned images only
                // entries 1 and 2 are added. With isBill false, all three are added.
                if ("expensesBill".equals(billTypeCode) && billCode.endsWith("M")) {
                    //费用明细 且是每刻，去除汇总发票为每刻传图接口。若是汇总发票，推送每刻接口
                    if (!isBill  || (isBill && 0 != i)) {
                        mkList.add(imageInfo.get("imgUrl"));
                    }
                }
            }

        }
        return flag;
    }

    /**
     * 下发进项
     */
    private void sendPurchaser(Long tenantId, List<Long> imageIds, String billCode) {
        // One map per image is built for the purchaser system. If there are none, the method logs
        // and returns without error.
        List<Map<String, Object>> purchaserList = openapiService
                .pushImageTicketInfoPurchaser(tenantId, imageIds);
        if (CollectionUtils.isEmpty(purchaserList)) {
            logger.info("无数据可下发进项；");
            return;
        }
        try {
            purchaserList.forEach(r -> {
                // Each map is sent on its own as a one-element list. The log entry is written
                // after the send, so a failure while logging still reports a call error even
                // though the message has already gone out.
                rabbitmqUtils.sendByDirectExchange("in.lssueInvoiceQueue", Arrays.asList(r));
                //日志
                String invoiceNo = "";
                // invoiceMain is cast to JSONObject. Its invoiceNo is used only to tag the log
                // entry and stays "" when invoiceMain is empty.
                if (ValidatorUtil.isNotEmpty(r.get("invoiceMain"))) {
                    JSONObject invoiceMain = (JSONObject) r.get("invoiceMain");
                    invoiceNo = StringHelp.safeToString(invoiceMain.get("invoiceNo"));
                }
                // The log records the same one-element list, serialized as the message body, under
                // the ticket's bill code, the queue name and the image and purchaser system codes.
                logMqUtils.addMQLogData(billCode, invoiceNo, "in.lssueInvoiceQueue",
                        "发送发票信息进项", SystemOrigEnum.IMAGE.getCode(), SystemOrigEnum.PURCHASER.getCode(),
                        new Message(JSONObject.toJSONBytes(Arrays.asList(r), SerializerFeature.EMPTY), new MessageProperties()),
                        1, "", DateHelp.getNowDate());
            });
        } catch (Exception e) {
            logger.error("进项异常", e);
            throw new ElephantException("进项调用异常；");
        }
    }

    /**
     * sap调用
     */
    private void sendSAP(Long tenantId, List<Long> imageIds, String billCode) {
        Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billCode, imageIds, "01");
        if (ValidatorUtil.isEmpty(sapMap)) {
            logger.info("无数据可下发SAP；");
            return;
        }
        String responseStr = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, billCode, sapMap);
        if (null == responseStr || !responseStr.contains("code")) {
            throw new ElephantException("下发SAP接口异常；");
        }
        JSONObject json = JSONObject.parseObject(responseStr);

        if (null == json || json.get("code") == null || !json.getInteger("code").equals(1)
                || json.get("result") == null) {
            throw new ElephantException("下发SAP结果异常；");
        }
    }

    /**
     * EPM 下发
     */
    private void sendEPM(Long tenantId, List<Long> imageIds, String billCode) {
        List<Map<String, Object>> epmList = openapiService
                .pushBillImageStructInfoEMP(tenantId, imageIds, YesOrNoEnum.YES.getCode());

        if (ValidatorUtil.isEmpty(epmList)) {
            logger.info("无数据可下发EPM；");
            return;
        }

        try {
            epmList.forEach(r -> {
                String responseStr = openapiWilmarUtils.syncBillImageInfoForEPM(tenantId, billCode, r);
                if (null == responseStr || !responseStr.contains("code")) {
                    throw new ElephantException("下发EPM接口异常；");
                }
                JSONObject json = JSONObject.parseObject(responseStr);
                if (null == json || json.get("code") == null || !json.getInteger("code").equals(1)
                        || json.get("result") == null) {
                    throw new ElephantException("下发EPM结果异常；");
                }
            });
        } catch (Exception e) {
            logger.error("EPM异常", e);
            throw new ElephantException("EPM调用异常；");
        }
    }

    /**
     * mk下发
     */
    private void sendMK(Long tenantId, String billCode, List<String> mkList) {
        if (ValidatorUtil.isEmpty(mkList)) {
            logger.info("无数据下发每刻；");
            return;
        }
        String responseStr = openapiWilmarUtils.syncImageUrlExpense(tenantId, billCode, mkList);
        if (null == responseStr || !responseStr.contains("code")) {
            throw new ElephantException("下发MK接口异常；");
        }
        JSONObject json = JSONObject.parseObject(responseStr);
        if (null == json || json.get("code") == null || !json.getInteger("code").equals(1)
                || json.get("result") == null) {
            throw new ElephantException("下发MK结果异常；");
        }
    }

    /**
     * 按单据重下sp
     */
    private void sendSharePointByBill(Long tenantId, String billCode, BaseBillEntity baseBillEntity, List<String> mkList) {

        //查询单据图像信息
        Tuple2<List<Map<String, Object>>, Integer> billResult = openapiService
                .pushBillImageInfoSharePoint(tenantId, billCode);
        List<Map<String, Object>> billList = billResult._1;

        if (0 < billResult._2) {
            String error = String.format("有%s张空图，请重试；", billResult._2);
            logger.error(error);
            throw new ElephantException(error);
        }
        if (ValidatorUtil.isNotEmpty(billList)) {
            try {
                billList.forEach(map -> {
                    String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, billCode,
                            "", "", map);
                    updateImageUrl(response, mkList, baseBillEntity.getBillTypeCode(), billCode, true);
                });
            } catch (Exception e) {
                logger.error("SharePoint异常");
                throw new ElephantException("SharePoint调用异常；");
            }
        }
    }
}
