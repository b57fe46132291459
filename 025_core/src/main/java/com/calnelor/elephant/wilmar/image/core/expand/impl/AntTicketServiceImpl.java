/*
 * Turns one cooperative electronic-invoice task into stored records and downstream pushes.
 * saveImageAndTicket saves a single image row, then builds a ticket row and detail rows from the
 * task's invoice JSON and inserts them. It then calls the image push (sendSharepoint with
 * imageFlag true), imageSourceFileArchive, sendPurchaser and, when a serial number was generated,
 * myTicketSendSap. Ticket columns come from the config dictionaries "cooperateTicketInvoice" and
 * "cooperateTicketInvoiceDetail", and main-invoice values can be rewritten by SpEL expressions.
 * Failures after the ticket insert are only logged and do not undo the saved image or ticket.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.SyncMessTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.AntTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;
import com.calnelor.elephant.wilmar.image.core.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 电子发票信息下发拓展
 */
@Service
public class AntTicketServiceImpl implements AntTicketService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private CompanyUtils companyUtils;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private OpenapiService openapiService;

    /**
     * Empty by default, in which case sendPurchaser fetches purchaser data but sends nothing. Any
     * other value is upper-cased and resolved with SyncMessTypeEnum.valueOf, so a name with no
     * matching constant throws. Only MQ leads to a send.
     */
    @Value("${image.syncMessType:}")
    private String imageSyncMessType;

    @Autowired
    private LogMqUtils logMqUtils;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;

    @Autowired
    private BillReuploadService billReuploadService;

    /**
     * The batch number is the current millisecond count as a string. The same value is written to
     * the image's batchNo and the ticket's batch_no, which ties the two records together.
     */
    @Override
    public void saveImageAndTicket(TaskFileEntity taskFileEntity) {

        // 批号
        String batchNo = Long.toString(System.currentTimeMillis());

        // 保存影像
        Long imageId = this.saveImage(taskFileEntity.getTenantId(), taskFileEntity, batchNo);

        // 保存发票信息
        JSONObject invoiceEntity = JSONObject.parseObject(taskFileEntity.getMessageInfo());
        // invoiceMain must be present, because addTicket reads from it without a null check.
        JSONObject invoiceMain = invoiceEntity.getJSONObject("invoiceMain");
        // The details array may be missing. Both of its consumers check it with
        // ValidatorUtil.isNotEmpty before iterating.
        JSONArray invoiceDetails = invoiceEntity.getJSONArray("invoiceDetails");

        // A one-element id list. The ticket row stores only this first id, while the later push
        // steps receive the whole list.
        this.saveTicket(taskFileEntity.getTenantId(), Arrays.asList(imageId), invoiceMain, invoiceDetails, batchNo);
    }

    /**
     * The tenant is read from taskFileEntity, not from the tenantId argument. The image is saved
     * as already recognised with no OCR needed, because its invoice data arrives as JSON. Its bill
     * code "-" matches the bill_code that addTicket writes.
     */
    public Long saveImage(Long tenantId, TaskFileEntity taskFileEntity, String batchNo){
        ImageEntity imageEntity = new ImageEntity();
        imageEntity.setTenantId(taskFileEntity.getTenantId());
        imageEntity.setBillCode("-");
        imageEntity.setBillEntityCode(BillEntityCodeEnum.PURCHASE_BILL.getCode());
        imageEntity.setIsPublic(IsPublicEnum.COOPERATE_ETICKET.getCode());
        imageEntity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        imageEntity.setImageType(ImageTypeEnum.TICKET.getCode());
        imageEntity.setImageSource(ImageSourceEnum.COOPERATE.getCode());
        imageEntity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());//识别标记
        imageEntity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());//影像识别状态
        imageEntity.setBatchNo(batchNo);
        imageEntity.setTicketCode("ticketInvoice");
        //上传文件路径名称
        imageEntity.setFileUrl(taskFileEntity.getImageUrl());
        // fileUrl keeps the task's imageUrl and fileUrlHandle keeps the task's fileUrl. The
        // handled type is the suffix of the handled URL, while fileType is the task's declared
        // type, lower-cased with a leading dot (e.g. "PDF" becomes ".pdf"). The declared type must
        // therefore not be null.
        imageEntity.setFileUrlHandle(taskFileEntity.getFileUrl());
        imageEntity.setFileUrlLocal("-");
        String fileTypeHandle = FileUtils.getFileSuffix(imageEntity.getFileUrlHandle());//处理后文件类型
        imageEntity.setFileType("."+taskFileEntity.getFileType().toLowerCase());
        imageEntity.setFileTypeHandle(fileTypeHandle);

        // Only one entity is saved, so the first element of the returned list is this image's id.
        return imageService.saveImages(Arrays.asList(imageEntity)).get(0);
    }

    /**
     * The ticket insert runs outside the try, so its failures reach the caller. Steps 2 to 5 share
     * one try, so an exception in any of them skips the rest. For example, sendPurchaser throwing
     * on empty data means the send to SAP never happens.
     */
    public void saveTicket(Long tenantId, List<Long> imageIds, JSONObject invoiceMain, JSONArray invoiceDetails, String batchNo) {
        // addTicket must run before addTicketDatails. Through handleInvoiceExtendField it rewrites
        // each detail's taxRate inside invoiceDetails, so detail rows receive the scaled rate.
        JSONObject ticketInvoice = this.addTicket(tenantId, imageIds.get(0), batchNo, invoiceMain, invoiceDetails);
        JSONArray ticketDetails = this.addTicketDatails(invoiceDetails);
        billImageTicketService.insertCooperateTicket(ticketInvoice, ticketDetails, "ticketInvoice");
        try {
            // 2.发送影像信息到sharepoint
            List<Map<String, Object>> ticketList = openapiService.pushTicketImageInfoSharePoint(tenantId, imageIds);
            // With imageFlag true, each push response is parsed so that fileUrlLocal can be
            // updated on the images.
            this.sendSharepoint(ticketList, tenantId, "", true);

            // 3.发送源文件信息到sharepoint
            this.imageSourceFileArchive(tenantId, imageIds);
            // 4.发送业务类数据
            this.sendPurchaser(tenantId, imageIds, Lists.newArrayList(), "");

            //5.有编号时自动发送sap
            String serialNumber = ticketInvoice.getString("serial_number");
            // serial_number exists only when handleInvoiceExtendField found a companyNo for the
            // purchaser tax number.
            if (ValidatorUtil.isNotEmpty(serialNumber)) {
                billReuploadService.myTicketSendSap(tenantId, null, serialNumber);
            }
        }catch (Exception e){
            logger.error("-----协同电票自动下发异常:", e);
        }
    }

    /**
     * Catches and logs its own exceptions. In saveTicket, a failure here therefore never prevents
     * sendPurchaser or the SAP step.
     */
    @Override
    public void imageSourceFileArchive(Long tenantId, List<Long> imageIds) {
        try {
            if (ValidatorUtil.isEmpty(imageIds)) {
                return;
            }

            List<Map<String, Object>> ticketList = openapiService.pushTicketImageSourceFileInfoSharePoint(tenantId, imageIds);
            // With imageFlag false, only entries whose imgNo ends in pdf or ofd are synced, and
            // the responses are ignored.
            this.sendSharepoint(ticketList, tenantId, "", false);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Builds the ticket as a map keyed by column name. Fixed defaults are written first, and
     * dictionary mapping can then overwrite any of them because put replaces values. check_status
     * is forced afterwards, and the extension fields are added last.
     */
    private JSONObject addTicket(Long tenantId, Long imageId, String batchNo, JSONObject invoiceMain, JSONArray invoiceDetails) {
        //电票基本信息
        JSONObject addInvoiceJson = new JSONObject();
        addInvoiceJson.put("tenant_id", tenantId);
        addInvoiceJson.put("bill_entity_code", "purchaseBill");
        addInvoiceJson.put("bill_code", "-");
        addInvoiceJson.put("image_id", imageId);
        addInvoiceJson.put("invoice_type", invoiceMain.getString("invoiceType"));
        // invoice_type and ticket_type both take invoiceType. A dictionary item may later
        // overwrite either one.
        addInvoiceJson.put("ticket_type", invoiceMain.getString("invoiceType"));
        addInvoiceJson.put("ticket_code", "ticketInvoice");//发票
        addInvoiceJson.put("is_public", IsPublicEnum.COOPERATE_ETICKET.getCode());
        addInvoiceJson.put("is_hooked", YesOrNoEnum.NO.getCode());
        addInvoiceJson.put("ticket_status", ExtStatusEnum.UN_HOOK.getCode());
        addInvoiceJson.put("batch_no", batchNo);
        addInvoiceJson.put("scan_user_id", 0);
        addInvoiceJson.put("scan_user_name", "管理员");
        addInvoiceJson.put("system_orig", ImageSourceEnum.COOPERATE.getCode());
        addInvoiceJson.put("exception_status", YesOrNoEnum.NO.getCode());
        addInvoiceJson.put("exception_info", "");
        addInvoiceJson.put("warning_status", YesOrNoEnum.NO.getCode());
        addInvoiceJson.put("warning_info", "");
        addInvoiceJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());

        // The download URLs are added only when non-empty, so the columns are absent rather than
        // blank otherwise.
        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("pdfUrl"))) {
            addInvoiceJson.put("pdf_download_url", invoiceMain.getString("pdfUrl"));
        }
        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("ofdUrl"))) {
            addInvoiceJson.put("ofd_download_url", invoiceMain.getString("ofdUrl"));
        }

        // Each dictionary item maps an invoiceMain key (itemCode) to a ticket column (itemValue).
        // Keys absent from invoiceMain leave the column untouched.
        List<ConfigDictionaryItem> invoiceConfigList = configDictionaryService.selectItems(tenantId, "cooperateTicketInvoice");
        invoiceConfigList.forEach(configDictionaryItem -> {
            if (invoiceMain.containsKey(configDictionaryItem.getItemCode())) {
                String val = invoiceMain.getString(configDictionaryItem.getItemCode());

                try {
                    // The expression sees #value (the raw string) and #obj (the whole
                    // invoiceMain), and its result is converted to String. For example,
                    // "#value.trim()" turns " 12.50 " into "12.50". If evaluation fails, the raw
                    // value is stored and the error is logged.
                    if (ValidatorUtil.isNotEmpty(configDictionaryItem.getExpression())) {
                        ExpressionParser parser = new SpelExpressionParser();
                        EvaluationContext context = new StandardEvaluationContext();
                        context.setVariable("value", val);
                        context.setVariable("obj", invoiceMain);
                        val = parser.parseExpression(configDictionaryItem.getExpression()).getValue(context, String.class);

                    }
                } catch (Exception e) {
                    logger.error("转换表达式异常", e);
                }

                addInvoiceJson.put(configDictionaryItem.getItemValue(), val);
            }
        });
        // Set after the dictionary loop, so no mapping can override it.
        addInvoiceJson.put("check_status", CheckStatusEnum.SUCCESS.getCode());

        this.handleInvoiceExtendField(tenantId, invoiceMain, addInvoiceJson, invoiceDetails);
        return addInvoiceJson;
    }

    /**
     * Copies each detail row's dictionary-listed keys into a new row under their column names.
     * Original value types are kept and no expressions are applied. The global dictionary (null
     * tenant) is fetched again for every row. No details gives an empty array.
     */
    private JSONArray addTicketDatails(JSONArray invoiceDetails) {
        JSONArray itemsArray = new JSONArray();
        if (ValidatorUtil.isNotEmpty(invoiceDetails)) {
            for (int j = 0; j < invoiceDetails.size(); j++) {
                JSONObject json = invoiceDetails.getJSONObject(j);
                List<ConfigDictionaryItem> invoiceItemConfigList = configDictionaryService
                        .selectItems(null, "cooperateTicketInvoiceDetail");
                JSONObject addInvoiceItemJson = new JSONObject();
                invoiceItemConfigList.forEach(configDictionaryItem -> {
                    if (json.containsKey(configDictionaryItem.getItemCode())) {
                        addInvoiceItemJson.put(configDictionaryItem.getItemValue(), json.get(configDictionaryItem.getItemCode()));
                    }
                });
                itemsArray.add(addInvoiceItemJson);
            }
        }

        return itemsArray;
    }

    /**
     * 发送进项
     * @param imageIds
     * @param purchaserList
     * @param billCode
     */
    private void sendPurchaser(Long tenantId, List<Long> imageIds, List<Map<String, Object>> purchaserList, String billCode) {
        // The purchaserList argument is replaced by the fetched list. An empty result throws,
        // which in saveTicket skips the SAP step.
        purchaserList = openapiService.pushImageTicketInfoPurchaser(tenantId, imageIds);
        if(ValidatorUtil.isEmpty(purchaserList)){
            throw new RuntimeException("下发进项失败,数据为空!");
        }
        // 获取当前影像下参数配置
        if(null == imageSyncMessType || StringHelp.safeIsEmpty(imageSyncMessType)){
            return;
        }
        SyncMessTypeEnum messType = SyncMessTypeEnum.valueOf(imageSyncMessType.toUpperCase());
        switch (messType) {
            case MQ:
                // Each purchaser record goes out as its own single-element list message. Every
                // iteration marks all the imageIds as committed, so N records update the images N
                // times.
                purchaserList.forEach(r -> {
                    rabbitmqUtils.sendByDirectExchange("in.lssueInvoiceQueue", Arrays.asList(r));
                    this.updateImageIsuued(imageIds);
                    String invoiceNo = "";
                    // The invoice number is used only for the log entry. The cast assumes the
                    // record's invoiceMain is a JSONObject.
                    if(ValidatorUtil.isNotEmpty(r.get("invoiceMain"))){
                        JSONObject invoiceMain = (JSONObject) r.get("invoiceMain");
                        invoiceNo = StringHelp.safeToString(invoiceMain.get("invoiceNo"));
                    }
                    // Logs the same single-record payload that was sent, serialised to bytes.
                    // saveTicket passes an empty billCode.
                    logMqUtils.addMQLogData(billCode,
                            invoiceNo,
                            "in.lssueInvoiceQueue",
                            "发送发票信息进项",
                            SystemOrigEnum.IMAGE.getCode(),
                            SystemOrigEnum.IMAGE.getCode(),
                            new Message(JSONObject.toJSONBytes(Arrays.asList(r), SerializerFeature.EMPTY),
                                    new MessageProperties()), 1, "", DateHelp.getNowDate());
                });
                break;
            default:
                break;
        }
    }

    /**
     * 修改影像已下发
     * @param imageIds
     */
    private void updateImageIsuued(List<Long> imageIds){
        // A selective update with a fresh entity, so only isCommit and commitTime change for each
        // id.
        imageIds.stream().forEach(r -> {
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r);
            imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
            imageEntity.setCommitTime(DateHelp.getNowDate());
            imageService.updateImageSelective(imageEntity);
        });
    }

    /**
     * 发送sharepoint
     * @param ticketList
     */
    @Override
    public List<String> sendSharepoint(List<Map<String, Object>> ticketList, Long tenantId, String billCode, Boolean imageFlag){
        // Nothing is ever added to this list, so callers always receive an empty list.
        List<String> mkList = Lists.newArrayList();
        ticketList.forEach(r -> {
            String invoiceNo = "";
            String invoiceCode = "";
            // The invoiceNumber and invoiceBatchID keys become invoiceNo and invoiceCode, and each
            // defaults to "" when missing.
            if(r.get("invoiceNumber") != null){
                invoiceNo = r.get("invoiceNumber").toString();

            }
            if(r.get("invoiceBatchID") != null){
                invoiceCode = r.get("invoiceBatchID").toString();
            }
            // imageFlag is unboxed here, so it must not be null.
            if(imageFlag) {
                // 同步影像信息
                String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, billCode, invoiceNo, invoiceCode, r);
                this.updateImageUrl(response);
            }else {
                // Matching is case-sensitive and not anchored at a dot: "a.PDF" is skipped, while
                // a name ending "xpdf" is sent.
                String imgNo = MapUtils.getString(r, "imgNo", "");
                if(imgNo.endsWith("pdf") || imgNo.endsWith("ofd")){
                    openapiWilmarUtils.syncImageUploadInfo(tenantId, billCode, invoiceNo, invoiceCode, r);
                }
            }
        });
        return mkList;
    }

    /**
     * 解析http响应, 并更新响应url
     *
     * @param response
     * @return
     */
    private boolean updateImageUrl(String response){

        //只有成功回调才会解析响应
        if(null == response || !(response.contains("code"))){
            return false;
        }
        // Only responses containing the text "code" get this far. A success needs code equal to 1
        // and a non-empty result array; anything else returns false without updating images.
        JSONObject json = JSONObject.parseObject(response);
        if (null == json || json.get("code") == null || !json.getInteger("code").equals(1)  || json.get("result") == null) {
            return false;
        }
        JSONArray imageArray = json.getJSONArray("result");
        if (null == imageArray || imageArray.size() <= 0) {
            return false;
        }
        boolean flag = true;
        // Re-parses the result array as a list of string maps, so each entry can be read by imgNo
        // and imgUrl.
        List<Map<String, String>> imageList = JSONArray.parseObject(imageArray.toString(), List.class);

        for (int i = 0; i < imageList.size(); i++) {
            Map<String, String> imageInfo = imageList.get(i);
            String imageIdStr = "";
            // An entry without imgNo makes the method return false, but the remaining entries are
            // still processed.
            if(!imageInfo.containsKey("imgNo") || StringHelp.safeIsEmpty(imageInfo.get("imgNo"))){
                imageIdStr = "";
            }else{
                // The image id is the part of imgNo before the first dot, e.g. "12345.pdf" gives
                // 12345. A name with no dot throws from substring, and a non-numeric prefix throws
                // from Long.valueOf; either one escapes to saveTicket's catch.
                imageIdStr = imageInfo.get("imgNo").substring(0, imageInfo.get("imgNo").indexOf("."));
            }
            if(StringHelp.safeIsEmpty(imageIdStr)){
                flag = false;
            }else{
                ImageEntity imageEntity = new ImageEntity();
                // fileUrlLocal becomes the configured prefix followed by the returned imgUrl,
                // replacing the "-" set in saveImage.
                imageEntity.setFileUrlLocal(openapiWilmarSettings.getImageUrlPrefix() + imageInfo.get("imgUrl"));
                imageEntity.setId(Long.valueOf(imageIdStr));
                imageService.updateImageSelective(imageEntity);
            }
        }
        return flag;
    }

    /**
     * 发票扩展字段处理
     */
    private void handleInvoiceExtendField(Long tenantId, JSONObject invoiceMain, JSONObject addInvoiceJson, JSONArray invoiceDetails) {
        // Without a purchaser tax number no extension field is written, including taxRate and
        // seller_no0.
        if (tenantId == null || invoiceMain == null || StringUtils.isBlank(invoiceMain.getString("purchaserTaxNo")) ||
                addInvoiceJson == null) {
            return;
        }
        //明细栏中的税率，拼接到电票的taxRate
        List<String> taxRateList = Lists.newArrayList();
        BigDecimal hundredNum = new BigDecimal(100);
        if (ValidatorUtil.isNotEmpty(invoiceDetails)) {
            for (int i = 0; i < invoiceDetails.size(); i++) {
                // getJSONObject returns the stored element, so the put below changes
                // invoiceDetails itself. addTicketDatails later copies this scaled value.
                JSONObject jsonObject = invoiceDetails.getJSONObject(i);
                BigDecimal rate = jsonObject.getBigDecimal("taxRate");

                if (rate != null) {
                    // Each rate is scaled with 100 through BigDecimalUtil.multiply and replaces
                    // the detail's original taxRate. Details without a rate are skipped.
                    BigDecimal taxRate = BigDecimalUtil.multiply(rate, hundredNum);
                    jsonObject.put("taxRate", taxRate);
                    taxRateList.add(taxRate.toString());
                }
            }
        }
        // The scaled rates are joined with commas in detail order, duplicates kept. Two rows
        // therefore give two comma-separated values.
        if (!CollectionUtils.isEmpty(taxRateList)) {
            addInvoiceJson.put("taxRate", taxRateList.stream().collect(Collectors.joining(",")));
        }


        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("purchaserTaxNo"))) {
            // The company lookup by tenant and purchaser tax number supplies org_id and the
            // purchaser company number.
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, invoiceMain.getString("purchaserTaxNo"));

            if (!ValidatorUtil.isEmpty(companyInfo)) {
                if (ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))) {
                    addInvoiceJson.put("org_id", companyInfo.getLong("orgId"));
                }
                if (ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                    addInvoiceJson.put("purchaser_no0", companyInfo.getString("companyNo"));

                    // invoice_type may already have been overwritten by the dictionary mapping.
                    // The serial number is generated only when a companyNo exists, and its
                    // presence is what triggers saveTicket's SAP step.
                    String invoiceType = addInvoiceJson.getString("invoice_type");

                    //生成编号
                    String serialNumber = ticketSerialNumberService.generateSerialNumber("purchaseBill", "ticketInvoice", invoiceType, companyInfo
                            .getString("companyNo"), null);
                    addInvoiceJson.put("serial_number", serialNumber);
                }
            }
        }
        // The seller company number is looked up from the seller tax number, and only if that
        // number is non-empty.
        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("sellerTaxNo"))) {
            addInvoiceJson.put("seller_no0",
                    openapiWilmarUtils.getSellerCompanyNo(invoiceMain.getString("sellerTaxNo")));
        }
    }
}
