/*
 * Converts PDF and OFD files through a remote gateway and then records the converted file as image
 * and ticket rows. fileConvert picks a path by file type. A PDF starts an asynchronous task whose
 * id is saved, and getFileConvertResult later polls that task. An OFD is converted within the same
 * call and finishes its business processing at once. Either way the task row is inserted or
 * updated, and processConvertResultBiz skips duplicate invoices before it saves an image and a
 * ticket or hands the task to the cooperative e-ticket service. Every gateway call builds its
 * headers through defaultHeader.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.SourceFileTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.taskFile.TaskStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.WarningStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.wilmar.image.core.common.OpenApiResponse;
import com.calnelor.elephant.wilmar.image.core.config.JanusSettings;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.taskfile.TaskFileService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.AntTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.FileConvertService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.AssociatedTicketRequest;
import com.calnelor.elephant.wilmar.image.core.expand.bean.FileConvertTaskResult;
import com.calnelor.elephant.wilmar.image.core.expand.bean.FileResult;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;
import com.calnelor.elephant.wilmar.image.core.util.DateTimeUtil;
import com.calnelor.elephant.wilmar.image.core.util.FileUtils;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * description: 各类文件转化接口转化服务
 *
 */
@Service
public class FileConvertServiceImpl implements FileConvertService {

    @Autowired
    private JanusSettings janusSettings;
    @Autowired
    private TaskFileService taskFileService;
    @Autowired
    protected TicketService ticketService;
    @Autowired
    private ContextService contextService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    /**
     * Falls back to 600 when the property is absent. The value is read as seconds and multiplied
     * by 1000 before it is compared with elapsed milliseconds.
     */
    @Value("${pdf.pdfTimeOutSeconds:600}")
    private Integer pdfTimeOutSeconds;
    @Autowired
    private AntTicketService antTicketService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Conversion runs before persisting so the task id, status, URL or exception info it sets are
     * written in the same insert or update. A file type other than PDF or OFD passes through
     * unconverted and is still saved.
     */
    @Override
    public Long fileConvert(TaskFileEntity taskFileEntity) {
        // PDF文件转换为图片
        if (SourceFileTypeEnum.PDF.getCode().equals(taskFileEntity.getFileType())) {
            pdfFileConvert(taskFileEntity);
        }
        // OFD文件转换为图片
        if (SourceFileTypeEnum.OFD.getCode().equals(taskFileEntity.getFileType())) {
            ofdFileConvert(taskFileEntity);
        }

        Long id = taskFileEntity.getId();
        // A null id marks a new task: the retry count starts at 0 and the id returned by
        // insertTaskFile is passed back. Otherwise the row is updated and its existing id is
        // returned.
        if (id == null) {
            taskFileEntity.setRetryCount(0);
            id = taskFileService.insertTaskFile(taskFileEntity);
        } else {
            taskFileService.updateById(taskFileEntity);
        }

        return id;
    }

    /**
     * The status is set to IN_REC before the call and stays there even when the response is blank
     * or unsuccessful, in which case no task id is stored. The invoice number goes in the serialNo
     * header.
     */
    public void pdfFileConvert(TaskFileEntity taskFileEntity) {
        taskFileEntity.setTaskStatus(TaskStatusEnum.IN_REC.getCode());

        Map<String, String> headers = defaultHeader(janusSettings.getFileConvertAction(), taskFileEntity.getInvoiceNo());
        JSONObject body = new JSONObject();
        body.put("sourceFileUrl", taskFileEntity.getImageUrl());
        JSONObject config = new JSONObject();
        config.put("convertType", 10);
        body.put("convertConfig", config);

        String responseStr = HttpUtils.doJsonPost(janusSettings.getHttpUrl(), headers, body.toJSONString());

        if (StringUtils.isNotBlank(responseStr)) {
            OpenApiResponse<JSONObject> openApiResponse = JSONObject.parseObject(responseStr, OpenApiResponse.class);
            // Success means the response code equals the string form of the YES code. Only then is
            // the task id kept for later polling.
            if (YesOrNoEnum.YES.getCode().toString().equals(openApiResponse.getCode())) {
                String taskId = openApiResponse.getResult().getString("taskId");
                taskFileEntity.setTaskId(taskId);
            }
        }
    }

    /**
     * The status starts as FAILED_REC, so a blank or unsuccessful response leaves the task failed.
     * The remote file is downloaded and sent as a Base64 string in the request body.
     */
    public void ofdFileConvert(TaskFileEntity taskFileEntity) {
        taskFileEntity.setTaskStatus(TaskStatusEnum.FAILED_REC.getCode());

        Map<String, String> headers = defaultHeader(janusSettings.getOfdConvertAction(), taskFileEntity.getInvoiceNo());
        JSONObject body = new JSONObject();
        body.put("ofdEncode", FileUtils.remoteFileToBase64(taskFileEntity.getImageUrl()));
        body.put("ratio", 4);

        String responseStr = HttpUtils.doJsonPost(janusSettings.getHttpUrl(), headers, body.toJSONString());

        if (StringUtils.isNotBlank(responseStr)) {
            OpenApiResponse<JSONObject> openApiResponse = JSONObject.parseObject(responseStr, OpenApiResponse.class);
            if (YesOrNoEnum.YES.getCode().toString().equals(openApiResponse.getCode())) {
                String fileUrl = openApiResponse.getResult().getString("imageUrl");
                taskFileEntity.setFileUrl(fileUrl);
                // The status and end time are set before the business step. If
                // processConvertResultBiz throws, the task is marked failed with the trace kept as
                // exception info, and the row is still inserted or updated.
                taskFileEntity.setTaskStatus(TaskStatusEnum.FINISH_REC.getCode());
                taskFileEntity.setEndTime(new Date());
                try {
                    processConvertResultBiz(taskFileEntity);
                } catch (Exception e) {
                    taskFileEntity.setTaskStatus(TaskStatusEnum.FAILED_REC.getCode());
                    taskFileEntity.setExceptionInfo(StringUtils.substring(ExceptionUtils.getFullStackTrace(e), 0, 1000));
                }
            } else {
                // On a non-success code the gateway message becomes the exception info, and the
                // status stays FAILED_REC.
                taskFileEntity.setExceptionInfo(openApiResponse.getMessage());
            }
        }
    }

    /**
     * Meant to be called repeatedly for a PDF task. A blank response, or a taskFlag of false,
     * returns without an update, so the task stays IN_REC for the next poll. Any exception,
     * including the timeout, a failed code or an error in the business step, marks the task
     * FAILED_REC. It also stores the first 1000 characters of the stack trace, sets the end time
     * and saves the row.
     */
    @Override
    public void getFileConvertResult(TaskFileEntity taskFileEntity) {
        try {
            // PDF转换超时(默认10min)
            if (System.currentTimeMillis() - taskFileEntity.getStartTime().getTime() > pdfTimeOutSeconds * 1000) {
                throw new ElephantException("文件转换超时");
            }
            // Here serialNo carries the task id instead of an invoice number, and the task id is
            // also sent in its own header with an empty JSON body.
            Map<String, String> headers = defaultHeader(janusSettings.getFileConvertResultAction(),
                        taskFileEntity.getTaskId());
            headers.put("taskId", taskFileEntity.getTaskId());
            JSONObject body = new JSONObject();

            String responseStr = HttpUtils.doJsonPost(janusSettings.getHttpUrl(), headers, body.toJSONString());
            logger.info("-----getFileConvertResult taskId:{},responseStr:{}", taskFileEntity.getTaskId(), responseStr);

            if (StringUtils.isBlank(responseStr)) {
                return;
            }

            // The explicit TypeReference makes fastjson build the result as a
            // FileConvertTaskResult rather than a generic JSONObject.
            OpenApiResponse<FileConvertTaskResult> openApiResponse = JSONObject.parseObject(responseStr,
                    new TypeReference<OpenApiResponse<FileConvertTaskResult>>(new Type[]{FileConvertTaskResult.class}) {},
                    new Feature[0]);
            if (!YesOrNoEnum.YES.getCode().toString().equals(openApiResponse.getCode())) {
                throw new ElephantException(openApiResponse.getMessage());
            }

            FileConvertTaskResult taskResult = openApiResponse.getResult();
            // taskFlag转译完成标志[true转译结束 false转译中]
            if (!taskResult.getTaskFlag()) {
                return;
            }

            // Only the first item's URL is used. An empty item list throws, and the catch marks
            // the task failed.
            String fileUrl = taskResult.getItems().get(0).getFileUrl();
            taskFileEntity.setFileUrl(fileUrl);
            // 转化完毕后, 具体业务处理(如抬头关联/发票入库等)
            processConvertResultBiz(taskFileEntity);

            // The finished status is set only after processConvertResultBiz returns. If it throws,
            // the catch block records the failure instead.
            taskFileEntity.setTaskStatus(TaskStatusEnum.FINISH_REC.getCode());
            taskFileEntity.setEndTime(new Date());
            taskFileService.updateById(taskFileEntity);
        } catch (Exception e) {
            String msg = ExceptionUtils.getFullStackTrace(e);
            msg = StringUtils.substring(msg, 0, 1000);
            taskFileEntity.setTaskStatus(TaskStatusEnum.FAILED_REC.getCode());
            taskFileEntity.setExceptionInfo(msg);
            taskFileEntity.setEndTime(new Date());
            taskFileService.updateById(taskFileEntity);
        }
    }

    /**
     * Sets the task's tenant, user id 0 and an administrator display name in the shared context
     * before any service call. A null tenant id throws here.
     */
    @Override
    public void processConvertResultBiz(TaskFileEntity taskFileEntity) {
        contextService.set(ContextKeys.StringKeys.TENANTID_KEY, taskFileEntity.getTenantId().toString());
        contextService.set(ContextKeys.LongKeys.ID, 0L);
        contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, "管理员");
        // 处理防重判断
        List<ConfigDictionaryItem> dictList = configDictionaryService.selectItems(taskFileEntity.getTenantId(),
                "ticket_repeat_field");
        // If several dictionary items share an item code, the first one is kept.
        Map<String, ConfigDictionaryItem> dictMap = dictList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a->a,(k1,k2)->k1));
        // Requires a ticketInvoice item in the tenant's ticket_repeat_field dictionary. Without
        // it, get returns null and this line throws.
        String configField = dictMap.get("ticketInvoice").getItemValue();
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("invoice_code0", taskFileEntity.getInvoiceCode());
        entityMap.put("invoice_no0", taskFileEntity.getInvoiceNo());
        // The duplicate check uses the task's invoice code and number. When a match exists the
        // method returns without saving anything, and its callers still mark the task finished.
        boolean repeatFlag = ticketService.checkRepeatHookedTicketData("ticketInvoice",
                taskFileEntity.getTenantId(), entityMap, configField, false);
        if (repeatFlag) {
            logger.info("-----processTaskConvertBiz 发票已存在:{}", taskFileEntity.getInvoiceNo());
            return;
        }
        //SAP/WGO/BMS抬头关联
        if (IsPublicEnum.SAP.getCode().equals(taskFileEntity.getSystemOrig())
                || IsPublicEnum.WGO.getCode().equals(taskFileEntity.getSystemOrig())
                || IsPublicEnum.BMS.getCode().equals(taskFileEntity.getSystemOrig())) {
            // The stored message JSON provides the ticket fields. The image is saved first so its
            // generated id can be written onto the ticket.
            AssociatedTicketRequest ticketRequest = JSONObject.parseObject(taskFileEntity.getMessageInfo(),
                    AssociatedTicketRequest.class);
            ImageEntity imageEntity = saveImageEntity(ticketRequest.getBatchNo(), taskFileEntity);
            saveTicket(taskFileEntity, ticketRequest, imageEntity);
        }
        // 联合云电子票入库
        if (IsPublicEnum.COOPERATE_ETICKET.getCode().equals(taskFileEntity.getSystemOrig())) {
            // An origin that matches none of these codes passes the duplicate check but has
            // nothing saved.
            antTicketService.saveImageAndTicket(taskFileEntity);
        }
    }

    /**
     * Builds one purchase-bill image row that needs no OCR. fileUrl keeps the original source URL,
     * while the handled URL and its suffix come from the converted file. The source type is
     * lowercased with a leading dot, so "PDF" becomes ".pdf". The id returned for the single saved
     * entity is set back on the object before it is returned.
     */
    public ImageEntity saveImageEntity(Long batchNo, TaskFileEntity taskFileEntity) {
        ImageEntity imageEntity = new ImageEntity();

        String fileType = taskFileEntity.getFileType();
        String fileUrlHandle = taskFileEntity.getFileUrl();
        String fileTypeHandle = com.calnelor.elephant.basecommon.help.FileUtils.getFileSuffix(fileUrlHandle);
        imageEntity.setTenantId(taskFileEntity.getTenantId());
        imageEntity.setBillCode("-");
        imageEntity.setBillEntityCode(BillEntityCodeEnum.PURCHASE_BILL.getCode());
        imageEntity.setIsPublic(taskFileEntity.getSystemOrig());
        imageEntity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());

        imageEntity.setImageType(ImageTypeEnum.TICKET.getCode());
        imageEntity.setImageSource(ImageSourceEnum.INTERFACE.getCode());
        imageEntity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
        imageEntity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
        imageEntity.setBatchNo(String.valueOf(batchNo));
        imageEntity.setTicketCode("ticketInvoice");

        imageEntity.setFileUrl(taskFileEntity.getImageUrl());
        imageEntity.setFileUrlHandle(fileUrlHandle);
        imageEntity.setFileUrlLocal("-");
        imageEntity.setFileType("." + fileType.toLowerCase());
        imageEntity.setFileTypeHandle(fileTypeHandle);
        Long imageId = imageService.saveImages(Arrays.asList(imageEntity)).get(0);
        imageEntity.setId(imageId);
        return imageEntity;
    }

    /**
     * Builds the ticket row as a map keyed by column name. The invoice type fills both
     * invoice_type and ticket_type, and the invoice number and code come from the request message
     * rather than from the task entity.
     */
    public void saveTicket(TaskFileEntity taskFileEntity, AssociatedTicketRequest ticketRequest, ImageEntity imageEntity) {
        JSONObject invoiceMain = new JSONObject();
        String ticketCode = "ticketInvoice";
        invoiceMain.put("tenant_id", taskFileEntity.getTenantId());
        invoiceMain.put("bill_entity_code", BillEntityCodeEnum.PURCHASE_BILL.getCode());
        invoiceMain.put("bill_code", "-");
        invoiceMain.put("image_id", imageEntity.getId());
        invoiceMain.put("invoice_type", ticketRequest.getInvoiceType());
        invoiceMain.put("ticket_type", ticketRequest.getInvoiceType());
        invoiceMain.put("invoice_no0", ticketRequest.getInvoiceNo());
        invoiceMain.put("invoice_code0", ticketRequest.getInvoiceCode());
        invoiceMain.put("amount_with_tax", ticketRequest.getAmountWithTax());
        invoiceMain.put("pdf_download_url", ticketRequest.getPdfDownloadUrl());
        invoiceMain.put("ofd_download_url", ticketRequest.getOfdDownloadUrl());

        // The date string is parsed with the yyyyMMdd pattern and stored as epoch milliseconds.
        Date invoiceDate = DateTimeUtil.getStrDate(ticketRequest.getPaperDrewDate(), "yyyyMMdd");
        invoiceMain.put("invoice_date0", invoiceDate.getTime());
        invoiceMain.put("ticket_code", ticketCode);
        invoiceMain.put("batch_no", ticketRequest.getBatchNo());
        invoiceMain.put("is_public", taskFileEntity.getSystemOrig());
        invoiceMain.put("is_hooked", YesOrNoEnum.NO.getCode());
        invoiceMain.put("ticket_status", ExtStatusEnum.UN_HOOK.getCode());

        invoiceMain.put("exception_status", ExceptionStatusEnum.NO.getCode());
        invoiceMain.put("warning_status", WarningStatusEnum.NO.getCode());
        invoiceMain.put("exception_info", "");
        invoiceMain.put("warning_info", "");
        invoiceMain.put("is_cover", YesOrNoEnum.NO.getCode());
        invoiceMain.put("scan_user_id", 0);
        invoiceMain.put("scan_user_name", "管理员");
        // Copies the row into a plain map so that the values returned by checkedVerify can
        // overwrite matching keys before the ticket is added.
        Map<String, Object> entityMap = new HashMap<>(invoiceMain);
        Map<String, Object> updateMap = billImageTicketService
                .checkedVerify(taskFileEntity.getTenantId(), ticketCode, entityMap, 0L, "");
        if (updateMap.size() > 0) {
            entityMap.putAll(updateMap);
        }
        ticketService.addTicketByCode(entityMap, ticketCode);
    }

    /**
     * Returns a new mutable map on each call, so a caller can add headers such as taskId without
     * affecting other requests. Authentication, signature and tenant code come from the gateway
     * settings, and action selects the remote operation.
     */
    public Map<String, String> defaultHeader(String action, String serialNo) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Authentication", janusSettings.getAuthentication());
        header.put("uiaSign", janusSettings.getUiaSign());
        header.put("action", action);
        header.put("rpcType", "http");
        header.put("serialNo", serialNo);
        header.put("Accept-Encoding", "deflate");
        header.put("tenantCode", janusSettings.getTenantCode());
        return header;
    }
}
