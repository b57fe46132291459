package com.calnelor.elephant.wilmar.image.core.domain.bill.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.UploadStepEnum;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillOperationLogService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BillOperationTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.BusinessTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.enums.PushSystemEnum;
import com.calnelor.elephant.wilmar.image.core.expand.AntTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BillReuploadServiceImpl implements BillReuploadService {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    /**
     * Supplies the prefix that updateImageUrl prepends to each image URL returned by SharePoint
     * before storing it on the image.
     */
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private ImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private LogMqUtils logMqUtils;

    @Autowired
    private BillOperationLogService billOperationLogService;

    @Autowired
    private AntTicketService antTicketService;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 重推接口
     *
     * @param tenantId
     * @param billCode
     * @param operatorType
     */
    @Override
    public void billReupload(Long tenantId, String billCode, List<String> operatorType, Long operationUserId, String operationUserName, String operateFlag) {
        // Collects image URLs gathered by sendSharePointByBill during this call. sendMK then sends
        // them, so this one list is shared by every sender in a single re-push.
        List<String> mkList = new ArrayList<>();
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // A missing bill raises ValidationException before any push or log row is written.
        checkEmpty(baseBillEntity, "单据不存在");
        Integer exceptionCount = baseBillEntity.getExceptionCount();
        Integer warningCount = baseBillEntity.getWarningCount();
        // Re-push runs only for a bill in the BENN_LOCKED state whose exception and warning counts
        // are both null or zero. Any other bill returns silently, with no log row and no status
        // change.
        if (!BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) ||
                !(exceptionCount == null || exceptionCount == 0) ||
                !(warningCount == null || warningCount == 0)) {
            return;
        }
        ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        // These image ids feed the image-level senders (SharePoint by image, purchaser, SAP, EPM,
        // CVM). sendSharePointByBill and sendMK look data up by bill code instead.
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, Arrays.asList(billCode));

        //记录日志
        BillOperationLogEntity billOperationLogEntity = new BillOperationLogEntity();
        // A single log entity is reused by every sender in this call. Each sender overwrites the
        // push system and then inserts it, so each row differs only in its push system.
        billOperationLogEntity.setBillCode(billCode);
        billOperationLogEntity.setBillEntityCode(baseBillEntity.getBillTypeCode());
        billOperationLogEntity.setOperationType(BillOperationTypeEnum.PUSH.getCode());
        billOperationLogEntity.setOperationUserId(operationUserId);
        billOperationLogEntity.setOperationUserName(operationUserName);
        billOperationLogEntity.setOperationTime(new Date());
        // Each bill type has its own default set of targets, used when operatorType is null or
        // empty. A non-empty operatorType restricts the push to the listed codes: SP, PURCHASER,
        // SAP, MK, EPM, CVM. An unlisted bill type pushes nothing but still falls through to the
        // status update.
        switch (baseBillEntity.getBillTypeCode()){
            // Bank bills use the image-level SharePoint push, so mkList is never filled on this
            // path.
            case "bankBill":
                if(ValidatorUtil.isEmpty(operatorType) || operatorType.size() == 0){
                    sendSharePoint(tenantId, imageIds, mkList, billOperationLogEntity);
                    sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                }else{
                    if(operatorType.contains("SP")){
                        sendSharePoint(tenantId, imageIds, mkList, billOperationLogEntity);
                    }
                    if(operatorType.contains("PURCHASER")){
                        sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                    if(operatorType.contains("SAP")){
                        sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                }
                break;
            case "expensesBill":
                if(ValidatorUtil.isEmpty(operatorType) || operatorType.size() == 0){
                    // Expense bills whose code ends in "M" go first to SharePoint, which fills
                    // mkList, then to MK. SAP and purchaser follow only when the bill's system
                    // origin is MK or EPM. Any other expense bill goes to SharePoint, SAP,
                    // purchaser, EPM and CVM, with no origin check.
                    if(billCode.endsWith("M")){
                        sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                        sendMK(tenantId, billCode, mkList, billOperationLogEntity);
                        whetherSendSapAndPurchaser(tenantId, imageIds, billCode, billOperationLogEntity, baseBillEntity);
                    }else{
                        sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                        sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                        sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                        sendEPM(tenantId, imageIds, billCode, billOperationLogEntity);
                        sendCVM(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                }else{
                    if(operatorType.contains("SP")){
                        sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                    }
                    if(operatorType.contains("PURCHASER")){
                        // For M bills a PURCHASER request is gated on system origin through
                        // whetherSendPurchaser. Other bills are pushed unconditionally.
                        if(!billCode.endsWith("M")){
                            sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                        }
                        if(billCode.endsWith("M")){
                            whetherSendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity, baseBillEntity);
                        }
                    }
                    // SAP uses the same split as PURCHASER: M bills go through the origin check in
                    // whetherSendSap, other bills go directly.
                    if(operatorType.contains("SAP")){
                        if(!billCode.endsWith("M")){
                            sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                        }
                        if(billCode.endsWith("M")){
                            whetherSendSap(tenantId, imageIds, billCode, billOperationLogEntity, baseBillEntity);
                        }
                    }
                    // With operateFlag "1", M bills are pushed to purchaser and/or SAP whatever
                    // their system origin, on top of the gated calls above.
                    if(ValidatorUtil.isNotEmpty(operateFlag) && "1".equals(operateFlag)){
                        if(operatorType.contains("PURCHASER") && billCode.endsWith("M")){
                            sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                        }
                        if(operatorType.contains("SAP") && billCode.endsWith("M")){
                            sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                        }
                    }
                    // MK needs mkList, which only the bill-level SharePoint push fills. So when SP
                    // was not requested, SharePoint runs here first. Example: operatorType ["MK"]
                    // and code "A100M" runs sendSharePointByBill and then sendMK with the
                    // collected URLs.
                    if(operatorType.contains("MK") && billCode.endsWith("M")){
                        if(!operatorType.contains("SP")){
                            sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                        }
                        sendMK(tenantId, billCode, mkList, billOperationLogEntity);
                    }
                    // EPM and CVM apply only to expense bills without the M suffix whose system
                    // origin is not EPM. A bill that came from EPM is not pushed back to it on
                    // this explicit path.
                    if(operatorType.contains("EPM") && !billCode.endsWith("M") && !SystemOrigEnum.EPM.getCode().equals(baseBillEntity.getSystemOrig())){
                        sendEPM(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                    if(operatorType.contains("CVM") && !billCode.endsWith("M") && !SystemOrigEnum.EPM.getCode().equals(baseBillEntity.getSystemOrig())){
                        sendCVM(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                }
                break;
            // Other bills use the bill-level SharePoint push, like expense bills, but since the
            // type is not expensesBill no URLs are collected.
            case "otherBill":
                if(ValidatorUtil.isEmpty(operatorType) || operatorType.size() == 0){
                    sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                    sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                }else{
                    if(operatorType.contains("SP")){
                        sendSharePointByBill(tenantId, billCode, baseBillEntity, mkList, billOperationLogEntity);
                    }
                    if(operatorType.contains("PURCHASER")){
                        sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                    if(operatorType.contains("SAP")){
                        sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                }
                break;
            // Purchase bills follow the same pattern as bank bills: image-level SharePoint, then
            // purchaser, then SAP.
            case "purchaseBill":
                if(ValidatorUtil.isEmpty(operatorType) || operatorType.size() == 0){
                    sendSharePoint(tenantId, imageIds, mkList, billOperationLogEntity);
                    sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                }else{
                    if(operatorType.contains("SP")){
                        sendSharePoint(tenantId, imageIds, mkList, billOperationLogEntity);
                    }
                    if(operatorType.contains("PURCHASER")){
                        sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                    if(operatorType.contains("SAP")){
                        sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
                    }
                }
                break;
            default:
                break;
        }
        // Reached only when no sender threw, so a failed push leaves the upload status unchanged.
        JSONObject update = new JSONObject();
        update.put("upload_status", UploadStepEnum.FINISHED.getCode());
        baseBillService.updateByBillIdSelective(baseBillEntity.getId(), update);


    }

    /**
     * Null is the only value rejected. An empty object or string passes.
     */
    private void checkEmpty(Object object, String errorMsg) {
        if (object == null) {
            throw new ValidationException(errorMsg);
        }
    }

    /**
     * 下发SharePoint
     */
    private void sendSharePoint(Long tenantId, List<Long> imageIds, List<String> mkList, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.SHARE_POINT.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);

        // Image-level SharePoint payloads: one map per image. The invoice number and batch id are
        // read from each map, when present, and passed separately to the upload call.
        List<Map<String, Object>> ticketList = openapiService.pushTicketImageInfoSharePoint(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketList)) {
           logger.info("无数据可下发SharePoint；");
           return;
        }
        try {
            ticketList.forEach(map -> {
                String invoiceNo = "";
                String invoiceCode = "";
                // The id entry is dropped from each map before the map is sent as the upload body.
                map.remove("id");
                if (map.get("invoiceNumber") != null){
                    invoiceNo = map.get("invoiceNumber").toString();
                }
                if (map.get("invoiceBatchID") != null){
                    invoiceCode = map.get("invoiceBatchID").toString();
                }
                String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, "", invoiceNo, invoiceCode, map);
                // The bill type and code are passed as empty, so updateImageUrl stores URLs here
                // but never adds to mkList.
                boolean flag = updateImageUrl(response, mkList, "", "", false);
                // Throwing inside forEach stops at the first image whose reply is rejected, so
                // later images in the list are not uploaded.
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
     * Parses a SharePoint reply and writes each returned URL onto its image. Returns true only
     * when the reply text contains "code", its code is 1, and "result" is a non-empty array whose
     * every entry yields an image id. An entry without a usable imgNo sets false, but the loop
     * still updates the other entries. URLs go into mkList only for expensesBill with a code
     * ending in "M". With isBill true, the entry at index 0 is left out.
     */
    private boolean updateImageUrl(String response, List<String> mkList, String billTypeCode, String billCode, boolean isBill) {
        boolean flag;
        if(null != response && response.contains("code")){
            JSONObject json = JSONObject.parseObject(response);
            if(null != json && json.get("code")!=null && json.getInteger("code").equals(1) && json.get("result") != null){
                JSONArray imageArray = json.getJSONArray("result");
                if(null != imageArray && imageArray.size() >0){
                    flag = true;
                    // The result array is re-parsed into plain maps so imgNo and imgUrl can be
                    // read as strings.
                    List<Map<String,String>> imageList = (List<Map<String,String>>)JSONArray.parseObject(imageArray.toString(),List.class);
                    for (int i = 0; i < imageList.size(); i++){
                        Map<String,String> l = imageList.get(i);
                        String imageIdStr = "";
                        if(l.containsKey("imgNo") && !StringHelp.safeIsEmpty(l.get("imgNo"))){
                            // The image id is the part of imgNo before the first dot. Example:
                            // imgNo "8812345.jpg" gives "8812345", which becomes the id of the
                            // image to update.
                            imageIdStr = l.get("imgNo").substring(0, l.get("imgNo").indexOf("."));
                        }
                        if(StringHelp.safeIsEmpty(imageIdStr)){
                            flag = false;
                        }else{
                            ImageEntity imageEntity = new ImageEntity();
                            // Only the id and local file URL are set on the new entity, and it is
                            // passed to the selective update.
                            imageEntity.setFileUrlLocal(openapiWilmarSettings.getImageUrlPrefix() + l.get("imgUrl"));
                            imageEntity.setId(Long.valueOf(imageIdStr));
                            imageService.updateImageSelective(imageEntity);
                            if("expensesBill".equals(billTypeCode) && billCode.endsWith("M")){
                                // isBill is true only for the first reply in sendSharePointByBill.
                                // So only the first entry of the first reply is excluded from the
                                // URLs sent to MK.
                                if(!(isBill && i==0)){
                                    mkList.add(l.get("imgUrl"));
                                }
                            }
                        }
                    }
                }else{
                    flag = false;
                }
            }else{
                flag = false;
            }
        }else{
            flag = false;
        }
        return flag;
    }

    /**
     * 下发进项
     */
    private void sendPurchaser(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.PURCHASER.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
        List<Map<String, Object>> purchaserList = openapiService.pushImageTicketInfoPurchaser(tenantId, imageIds);
        if (CollectionUtils.isEmpty(purchaserList)) {
            logger.info("无数据可下发进项；");
            return;
        }
        try {
            purchaserList.forEach(r -> {
                rabbitmqUtils.sendByDirectExchange("in.lssueInvoiceQueue", Arrays.asList(r));
                String invoiceNo = "";
                // The invoice number for the MQ log comes from the nested invoiceMain object when
                // present, otherwise it stays empty. The cast expects a JSONObject; any other type
                // fails inside the try and is rethrown as ElephantException.
                if(ValidatorUtil.isNotEmpty(r.get("invoiceMain"))){
                    JSONObject outJSON = (JSONObject) r.get("invoiceMain");
                    invoiceNo = StringHelp.safeToString(outJSON.get("invoiceNo"));
                }
                // The logged message body is the same single-element list that was sent to the
                // queue.
                logMqUtils.addMQLogData(billCode, invoiceNo, "in.lssueInvoiceQueue", "发送发票信息进项", SystemOrigEnum.IMAGE.getCode(), SystemOrigEnum.PURCHASER.getCode(), new Message(JSONObject.toJSONBytes(Arrays.asList(r)), new MessageProperties()), 1, "", DateHelp.getNowDate());
            });
        } catch (Exception e) {
            logger.error("进项异常", e);
            throw new ElephantException("进项调用异常；");
        }
    }

    /**
     * 下发SAP
     */
    private void sendSAP(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.SAP.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
        Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billCode, imageIds, "01");
        if (ValidatorUtil.isEmpty(sapMap)) {
            logger.info("无数据可下发SAP；");
            return;
        }
        // Not wrapped in try, so exceptions from the call and from the checks below reach the
        // caller unchanged.
        String responseStr = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, billCode, sapMap);
        // A reply is accepted only when its text contains "code", it parses, its code is 1 and
        // result is non-null. The same acceptance test is used for EPM, MK, CVM and
        // myTicketSendSap.
        if (null == responseStr || !responseStr.contains("code")) {
            throw new ElephantException("下发SAP接口异常；");
        }
        JSONObject json = JSONObject.parseObject(responseStr);
        if (null == json || json.get("code")==null || !json.getInteger("code").equals(1) || json.get("result") == null) {
            throw new ElephantException("下发SAP结果异常；");
        }
    }

    /**
     * 下发EPM
     */
    private void sendEPM(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.EPM.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
        // EPM payloads are built per image with the YES flag. Each map is sent in its own call,
        // and the first rejected reply stops the rest.
        List<Map<String, Object>> epmList = openapiService.pushBillImageStructInfoEMP(tenantId, imageIds, YesOrNoEnum.YES.getCode());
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
                if (null == json || json.get("code")==null || !json.getInteger("code").equals(1) || json.get("result") == null) {
                    throw new ElephantException("下发EPM结果异常；");
                }
            });
        } catch (Exception e) {
            logger.error("EPM异常", e);
            throw new ElephantException("EPM调用异常；");
        }
    }

    /**
     * 益报销
     *
     * @param tenantId
     * @param billCode
     * @param imageSourceList
     */
    @Override
    public void sendMK(Long tenantId, String billCode, List<String> imageSourceList, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.MK.getCode());
        // The log row is written before the empty check, so a push with no collected URLs is still
        // logged, and then it returns without calling out.
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
        if(ValidatorUtil.isEmpty(imageSourceList)){
            logger.info("无数据下发益报销；");
            return;
        }
        // The URL list is sent in one call keyed by the bill code.
        String responseStr = openapiWilmarUtils.syncImageUrlExpense(tenantId, billCode, imageSourceList);
        if(null == responseStr || !responseStr.contains("code")){
            throw new ElephantException("下发益报销接口异常；");
        }
        JSONObject json = JSONObject.parseObject(responseStr);
        if(null == json || json.get("code")==null || !json.getInteger("code").equals(1) || json.get("result") == null ){
            throw new ElephantException("下发益报销结果异常；");
        }
    }

    /**
     * 下发SharePoint
     */
    @Override
    public void sendSharePointByBill(Long tenantId, String billCode, BaseBillEntity baseBillEntity, List<String> mkList, BillOperationLogEntity billOperationLogEntity) {
        billOperationLogEntity.setPushSystem(PushSystemEnum.SHARE_POINT.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);

        // The tuple holds the bill's SharePoint payload maps and a count of images with no
        // content. Any positive count fails the whole push before anything is uploaded. Example: a
        // count of 2 throws the message built by the format call with 2.
        Tuple2<List<Map<String, Object>>, Integer> billResult = openapiService.pushBillImageInfoSharePoint(tenantId, billCode);
        List<Map<String, Object>> billList = billResult._1;
        if(billResult._2 > 0){
            String error = String.format("有%s张空图，请重试；", billResult._2);
            logger.error(error);
            throw new ElephantException(error);
        }
        if(ValidatorUtil.isNotEmpty(billList)){
            try {
                boolean first = true;
                for (Map<String, Object> map : billList) {
                    // Unlike the image-level push, the bill code is sent and the invoice fields
                    // are left empty.
                    String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, billCode, "", "", map);
                    // The boolean from updateImageUrl is not used here, so only an exception ends
                    // the loop early. first is true only on the first iteration, which tells
                    // updateImageUrl to leave that reply's first image out of mkList.
                    updateImageUrl(response, mkList, baseBillEntity.getBillTypeCode(), billCode, first);
                    first = false;
                }
            } catch (Exception e) {
                logger.error("SharePoint异常");
                throw new ElephantException("SharePoint调用异常；");
            }
        }
    }

    /**
     * 重分配下发
     *
     * @param tenantId
     * @param serialNumber
     */
    @Override
    public void myTicketReupload(Long tenantId, String serialNumber, Long operationUserId, String operationUserName) {
        // Uses the serial number as the bill code of the log row. No bill type is set. The row is
        // inserted only inside sendPurchaser, so this path writes a single purchaser row.
        BillOperationLogEntity billOperationLogEntity = new BillOperationLogEntity();
        billOperationLogEntity.setBillCode(serialNumber);
        billOperationLogEntity.setOperationType(BillOperationTypeEnum.PUSH.getCode());
        billOperationLogEntity.setOperationUserId(operationUserId);
        billOperationLogEntity.setOperationUserName(operationUserName);
        billOperationLogEntity.setOperationTime(new Date());

        List<TicketEntity> ticketEntityList = ticketService.selectMyTicketBySerialNumber(tenantId, serialNumber);
        List<Long> imageIds = ticketEntityList.stream().map(ticketEntity -> ticketEntity.getImageId()).collect(Collectors.toList());
        // Ensures the SharePoint and purchaser payload builders get a list even when the serial
        // number has no tickets.
        if(ValidatorUtil.isEmpty(imageIds)){
            imageIds = new ArrayList<>();
        }
        List<Map<String, Object>> ticketList = openapiService.pushTicketImageInfoSharePoint(tenantId, imageIds);
        //onlyForAntMyTicketSendSharepoint
        antTicketService.sendSharepoint(ticketList, tenantId, "", true);
        // Only the QC, QS, CE and SE invoice types have their source files archived.
        List<Long> electricIds = ticketEntityList.stream()
                .filter(ticketEntity ->
                        InvoiceTypeEnum.QC_INVOICE.getCode().equals(ticketEntity.getTicketType()) ||
                        InvoiceTypeEnum.QS_INVOICE.getCode().equals(ticketEntity.getTicketType()) ||
                        InvoiceTypeEnum.CE_INVOICE.getCode().equals(ticketEntity.getTicketType()) ||
                        InvoiceTypeEnum.SE_INVOICE.getCode().equals(ticketEntity.getTicketType())
                )
                .map(ticketEntity -> ticketEntity.getImageId())
                .collect(Collectors.toList());
        antTicketService.imageSourceFileArchive(tenantId, electricIds);
        // The steps run in order and stop at the first exception. The SAP push gets null image ids
        // and finds its tickets by serial number. The last step acts only on serial numbers with
        // the IBK prefix.
        sendPurchaser(tenantId, imageIds, serialNumber, billOperationLogEntity);
        myTicketSendSap(tenantId, null, serialNumber);
        bankTicketSendSap(tenantId, serialNumber);
    }

    /**
     * 下发SAP
     */
    @Override
    public void myTicketSendSap(Long tenantId, List<Long> imageIds, String serialNumber) {
        // Same acceptance test as sendSAP, but it writes no operation-log row and builds its
        // payload from the serial number.
        Map<String, Object> sapMap = openapiService.pushMyTicketInfoSAP(tenantId, serialNumber, imageIds, "01");
        if (ValidatorUtil.isEmpty(sapMap)) {
            logger.info("无数据可下发SAP；");
            return;
        }
        String responseStr = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, serialNumber, sapMap);
        if (null == responseStr || !responseStr.contains("code")) {
            throw new ElephantException("下发SAP接口异常；");
        }
        JSONObject json = JSONObject.parseObject(responseStr);
        if (null == json || json.get("code")==null || !json.getInteger("code").equals(1) || json.get("result") == null) {
            throw new ElephantException("下发SAP结果异常；");
        }
    }

    @Override
    public void myTicketElectronicInvoiceSendSap(Long tenantId, JSONObject jsonObject) {
        String invoiceType = jsonObject.getString("invoice_type");
        // Only the QC, QS, CE and SE invoice types continue. Any other type, or a missing serial
        // number, returns without any push.
        if(!Arrays.asList(InvoiceTypeEnum.SE_INVOICE.getCode(), InvoiceTypeEnum.CE_INVOICE.getCode(), InvoiceTypeEnum.QS_INVOICE.getCode(), InvoiceTypeEnum.QC_INVOICE.getCode()).contains(invoiceType)){
            return;
        }
        String serialNumber = jsonObject.getString("serial_number");
        if(ValidatorUtil.isEmpty(serialNumber)){
            return;
        }
        List<TicketEntity> ticketEntityList = ticketService.selectMyTicketBySerialNumber(tenantId, serialNumber);
        logger.info("-----myTicketSendSap ticketEntityList:{}", JSON.toJSONString(ticketEntityList));
        boolean sendSap = true;
        // Stops at the first ticket that is not fully calculated or is flagged with an exception
        // or warning, and that blocks the SAP push. An empty ticket list leaves sendSap true, so
        // the push still runs.
        for (TicketEntity ticketEntity : ticketEntityList){
            if(!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(ticketEntity.getCalculateStatus())){
                sendSap = false;
                break;
            }
            if(YesOrNoEnum.YES.getCode().equals(ticketEntity.getExceptionStatus())){
                sendSap = false;
                break;
            }
            if(YesOrNoEnum.YES.getCode().equals(ticketEntity.getWarningStatus())){
                sendSap = false;
                break;
            }
        }
        logger.info("-----myTicketSendSap serialNumber:{} sendSap,{}", serialNumber, sendSap);
        if(sendSap){
            myTicketSendSap(tenantId, null, serialNumber);
        }
    }

    @Override
    public void myTicketFormTicketSendSap(Long tenantId, JSONObject jsonObject) {
        if(jsonObject == null){
            return;
        }
        String serialNumber = jsonObject.getString("serial_number");
        List<TicketEntity> ticketEntityList = ticketService.selectMyTicketBySerialNumber(tenantId, serialNumber);
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return;
        }
        // A single ticket sent back for reason 3 or 4 holds back the SAP push for the whole serial
        // number.
        TicketEntity backTicket = ticketEntityList.stream()
                .filter(ticketEntity -> BackReasonEnum.REASON_3.getCode().equals(ticketEntity.getBackReason()) || BackReasonEnum.REASON_4.getCode().equals(ticketEntity.getBackReason()))
                .findFirst()
                .orElse(null);
        if (ValidatorUtil.isNotEmpty(backTicket)) {
            logger.info("流水号:{}下有退回单证，暂不能下发SAP,imageId:{}", backTicket.getSerialNumber(), backTicket.getImageId());
            return;
        }
        myTicketSendSap(tenantId, null, serialNumber);
    }

    /**
     * 下发CVM
     */
    public void sendCVM(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity){
        billOperationLogEntity.setPushSystem(PushSystemEnum.CVM.getCode());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
        List<Map<String, Object>> cvmList = openapiService.pushBillImageStructInfoCVM(tenantId, billCode, imageIds, YesOrNoEnum.YES.getCode());
        if(ValidatorUtil.isEmpty(cvmList)){
            logger.info("无数据可下发CVM；");
            return;
        }
        try {
            String responseStr = openapiWilmarUtils.syncBillImageInfoForCVM(tenantId, billCode, cvmList);
            if (null == responseStr || !responseStr.contains("code")) {
                throw new ElephantException("下发CVM接口异常；");
            }
            JSONObject json = JSONObject.parseObject(responseStr);
            if (null == json || json.get("code") == null || !json.getInteger("code").equals(1) || json.get("result") == null) {
                throw new ElephantException("下发CVM结果异常；");
            }
        } catch (Exception e) {
            logger.error("CVM异常", e);
            throw new ElephantException("CVM调用异常；");
        }
    }

    /**
     * Used for expense bills ending in M. SAP and then purchaser are pushed only when the bill's
     * system origin is MK or EPM. A null bill is a no-op.
     */
    public void whetherSendSapAndPurchaser(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity, BaseBillEntity baseBillEntity){
        if(baseBillEntity == null){
            return;
        }
        if(SystemOrigEnum.MK.getCode().equals(baseBillEntity.getSystemOrig()) || SystemOrigEnum.EPM.getCode().equals(baseBillEntity.getSystemOrig())){
            sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
            sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
        }
    }

    /**
     * SAP-only variant of the origin check above.
     */
    public void whetherSendSap(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity, BaseBillEntity baseBillEntity){
        if(baseBillEntity == null){
            return;
        }
        if(SystemOrigEnum.MK.getCode().equals(baseBillEntity.getSystemOrig()) || SystemOrigEnum.EPM.getCode().equals(baseBillEntity.getSystemOrig())){
            sendSAP(tenantId, imageIds, billCode, billOperationLogEntity);
        }
    }

    /**
     * Purchaser-only variant of the origin check above.
     */
    public void whetherSendPurchaser(Long tenantId, List<Long> imageIds, String billCode, BillOperationLogEntity billOperationLogEntity, BaseBillEntity baseBillEntity){
        if(baseBillEntity == null){
            return;
        }
        if(SystemOrigEnum.MK.getCode().equals(baseBillEntity.getSystemOrig()) || SystemOrigEnum.EPM.getCode().equals(baseBillEntity.getSystemOrig())){
            sendPurchaser(tenantId, imageIds, billCode, billOperationLogEntity);
        }
    }

    /**
     * Maps one ticket-invoice record, keyed by snake_case column names, onto the SAP
     * authentication field names. The status and type fields are fixed literals, and the business
     * type is always BANK. create_time is read as epoch milliseconds and formatted as a date for
     * BUDAT. ZRZRQ is sent as an empty string.
     */
    private JSONObject authSapMaping(JSONObject jsonObject){
        JSONObject invoiceJSON = new JSONObject();
        String invoiceNo = jsonObject.getString("invoice_no0");
        invoiceJSON.put("ZFPPH",jsonObject.getString("invoice_code0"));
        invoiceJSON.put("ZFPBH",invoiceNo);
        invoiceJSON.put("ZHSE",jsonObject.getString("tax_amount"));
        invoiceJSON.put("ZRZZT","02");
        invoiceJSON.put("BUKRS",jsonObject.getString("purchaser_no0"));
        invoiceJSON.put("BUSINESSTYPE", BusinessTypeEnum.BANK.getCode());
        invoiceJSON.put("LIFNR",jsonObject.getString("seller_no0"));
        invoiceJSON.put("RZTYPE","03");
        invoiceJSON.put("WAERS",jsonObject.getString("currency_type"));
        Long createTime = jsonObject.getLong("create_time");
        String scanTime = DateHelp.getTimeStrYMD(new Date(createTime));
        invoiceJSON.put("BUDAT",scanTime);
        invoiceJSON.put("ZRZRQ","");
        return invoiceJSON;
    }

    @Override
    public void bankTicketSendSap(Long tenantId, JSONObject jsonObject) {
        String serialNumber = jsonObject.getString("serial_number") ;
        // Only serial numbers starting with IBK, with an invoice type of SE, CE, QS or QC, are
        // sent. The single mapped record is keyed by its invoice number.
        if(ValidatorUtil.isEmpty(serialNumber) || !serialNumber.startsWith("IBK")){
            return;
        }
        String invoiceType = jsonObject.getString("invoice_type");
        if(!Arrays.asList(InvoiceTypeEnum.SE_INVOICE.getCode(), InvoiceTypeEnum.CE_INVOICE.getCode(), InvoiceTypeEnum.QS_INVOICE.getCode(), InvoiceTypeEnum.QC_INVOICE.getCode()).contains(invoiceType)){
            return;
        }
        String invoiceNo = jsonObject.getString("invoice_no0");
        JSONObject invoiceJSON = authSapMaping(jsonObject);
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(invoiceJSON);
        openapiService.authSap(tenantId, invoiceNo, jsonArray);
    }

    public void bankTicketSendSap(Long tenantId,String serialNumber) {
        if(ValidatorUtil.isEmpty(serialNumber) || !serialNumber.startsWith("IBK")){
            return;
        }
        // Collects the serial number's ticket invoices whose is_public value is PERSONAL_COllECT,
        // for this tenant. Each row is copied into a JSONObject so authSapMaping can read it, and
        // all rows go to SAP in one batch keyed by the serial number.
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("is_public", ConditionOp.in, Arrays.asList(IsPublicEnum.PERSONAL_COllECT.getCode()))
                .field("serial_number", ConditionOp.eq, serialNumber);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        List<Map<String, Object>> list = ticketService.selectByCondition("ticketInvoice", queryRequest);

        JSONArray jsonArray = new JSONArray();
        for(Map<String, Object> map : list){
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(map);
            JSONObject invoiceJSON = authSapMaping(jsonObject);
            jsonArray.add(invoiceJSON);
        }
        // No matching rows means no SAP call.
        if(jsonArray != null && jsonArray.size() > 0) {
            openapiService.authSap(tenantId, serialNumber, jsonArray);
        }
    }
}
