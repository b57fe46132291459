/*
 * Queries image records for a bill, hands uploaded files to the task queue for conversion, and
 * creates ticket records for images. Every query is a RequestBuilder condition list passed to
 * plainEntityServiceWrapper, and every write is a create or updateById on that same wrapper, keyed
 * by an entity code string. transformAndSaveImage changes the caller's ImageFile in place, packs
 * it into a ProcessContext and starts a task, then reads the image id back out of that context.
 * The two ticket writers either build a virtual ticket, skipped when a ticket already exists for
 * the image, or build an attachment ticket from the image and the caller's extra fields.
 */
package com.calnelor.elephant.image.core.business.application.collect.upload.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.application.collect.upload.service.UploadService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.ExceptionStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.TicketVirtual;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; its collaborators arrive through the single constructor at the end of the
 * class.
 */
@Service
public class UploadServiceImpl implements UploadService {

    private static final Logger log = LoggerFactory.getLogger(UploadServiceImpl.class);

    /**
     * Carries every read, count, create and update in this class; the first argument of each call
     * picks the entity being stored.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    /**
     * Used only by transformAndSaveImage to start the upload task.
     */
    private final TaskQueueService taskQueueService;

    private final ImageFileService imageFileService;

    private final ImageService imageService;

    /**
     * Used only by saveTicketAttach to load the bill an image is hooked to.
     */
    private final BillService billService;

    @Override
    public List<Image> selectCoversByBillCode(String entityCode, Long tenantId, String billCode) {
        // Matches tenant, bill code and image type BILL, ascending by file order, so the result
        // lists the bill's cover images in display order.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.IMAGE_TYPE.code(), ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc")
                .build();

        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, request);
        // An empty result gives a new empty list rather than null, so callers can iterate without
        // a null check.
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows().stream().map(r -> Image.fromOQSMap(r)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public Image getFileOrderByBillCode(String entityCode, Long tenantId, String billCode) {
        // Has no image-type filter, unlike selectCoversByBillCode; descending order with page size
        // 1 returns only the image with the highest file order of any type on the bill.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .sort(EntityMeta.Image.FILE_ORDER.code(), "desc")
                .pageSize(1)
                .build();

        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, request);
        // Returns null when the bill has no images, so callers must check before reading the
        // order.
        if (dataCollection.getRowNum() > 0) {
            return Image.fromOQSMap(dataCollection.getRows().get(0));
        }
        return null;
    }

    @Override
    public Long transformAndSaveImage(
            TaskTypeEnum taskTypeEnum, ImageFile imageFile,
            FileTransformTypeConfig transformConfig, String entityCode,
            BaseBill baseBill, Map<String, Object> transContext) {

        String defaultImageUrl = "";
        // Config keys are matched against the lowercased suffix, so "PDF" and "pdf" both find the
        // "pdf" entry. The suffix must be non-null whenever the map is not empty.
        Map<String, FileTransformInfo> fileTransformInfoMap = transformConfig.getFileMap();
        if (ValidatorUtil.isNotEmpty(fileTransformInfoMap) && fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase()) != null) {
            FileTransformInfo config = fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase());
            // 是否需要转换fileType
            imageFile.setIsTransform(config.isTransform() ? YesNo._1.getCode() : YesNo._0.getCode());
            // 转换文件类型
            imageFile.setTransformType(config.getTransformType());
            // 是否需要走ocr
            imageFile.setRequireOcrFlag(config.isRequireOcrFlag() ? RequireOcrFlagEnum.NEED.getCode().toString() : RequireOcrFlagEnum.NOT_NEED.getCode().toString());
            // Without a matching entry, the transform and OCR flags on imageFile keep their
            // incoming values, and the context receives the default URL set above.
            defaultImageUrl = config.getDefaultImageUrl();
        }

        // Runs after the suffix config, so it wins over it. For example, a config saying NEED
        // becomes NOT_NEED for an AR-settled bill. A null bill skips this step.
        if (ValidatorUtil.isNotEmpty(baseBill) && SettlementType.AR.getCode().equals(baseBill.getSettlementType())) {
            imageFile.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
        }

        String fileUrl = imageFile.getFileUrl();
        String fileSuffix = imageFile.getFileSuffix();
        imageFile.setFileUrl(fileUrl);
        imageFile.setFileSuffix(fileSuffix);

        // The ImageFile object itself goes into the context, so the task sees the flags set above.
        ProcessContext context = ProcessContext.context()
                .put(imageFile)
                .put("defaultTransformImageUrl", defaultImageUrl);
        // Added after the default URL, so a transContext entry under "defaultTransformImageUrl"
        // replaces the configured value.
        context.putAll(transContext);
        taskQueueService.initiate(taskTypeEnum, context);
        // Read only after initiate returns, so the result is whatever transContext or the
        // initiated task left under the ticket image-id key; otherwise it is whatever getLong
        // gives for a missing key.
        return context.getLong(EntityMeta.Ticket.IMAGE_ID.code());

    }

    // 入版式虚拟账单数据
    @Override
    public Long saveTicketVirtual(Image image, Long imageId, String entityCode) {

        // Entity codes starting with "compare" switch both the existence check and the created
        // record to the compare variants of the ticket entities.
        String ticketCode = entityCode.startsWith("compare") ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.eq, imageId)
                .build();
        // Any ticket already tied to this image stops creation and returns 0L, so callers can tell
        // "skipped" apart from a newly created id.
        if (plainEntityServiceWrapper.count(ticketCode, request) > 0) {
            // 存在 不做处理
            return 0L;
        }

        // 保存
        String ticketVirtualCode = entityCode.startsWith("compare")?EntityMeta.CompareTicketVirtual.code(): EntityMeta.TicketVirtual.code();
        // Owner and source fields are copied from the image, and the image's creator is also
        // recorded as the scanning user.
        TicketVirtual entity = new TicketVirtual();
        entity.setTicketCode(ticketVirtualCode);
        entity.setInvoiceType(InvoiceType.VIRTUAL.getCode());
        entity.setBatchNo(image.getBatchNo());
        entity.setTenantId(image.getTenantId());
        entity.setTenantCode(image.getTenantCode());
        entity.setImageId(imageId);
        entity.setIsPublic(image.getIsPublic());
        entity.setCreateUserCode(image.getCreateUserCode());
        entity.setCreateUserId(image.getCreateUserId());
        entity.setCreateUserName(image.getCreateUserName());
        entity.setScanUserId(image.getCreateUserId());
        entity.setScanUserName(image.getCreateUserName());
        // One timestamp is taken so the create time and scan time are equal.
        LocalDateTime time = LocalDateTime.now();
        entity.setCreateTime(time);
        entity.setScanTime(time);
        entity.setSystemSource(image.getImageSource());
        entity.setCheckStatus(CheckStatus._4.getCode());
        entity.setCheckSignStatus(CheckSignStatus._3.getCode());
        // With no bill code the ticket is marked unhooked and gets "-" as its bill code instead of
        // leaving it empty.
        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            entity.setIsHooked(YesNo._1.getCode());
            entity.setBillCode(image.getBillCode());
        } else {
            entity.setIsHooked(YesNo._0.getCode());
            entity.setBillCode("-");
        }

        // Returns the id the wrapper assigns to the new virtual ticket.
        return plainEntityServiceWrapper.create(ticketVirtualCode, entity.toOQSMap());
    }

    @Override
    public String updateFileOrder(String entityCode, Long imageId, String fileOrder, int size) {
        JSONObject update = new JSONObject();
        // The new order is the old string with ImageUtils.sequence(0, size) appended.
        String newFileOrder = fileOrder + ImageUtils.sequence(0, size);
        update.put(EntityMeta.Image.FILE_ORDER.code(), newFileOrder);
        Integer count = plainEntityServiceWrapper.updateById(entityCode, imageId, update);
        // The new value is returned only when the store reports an updated row; otherwise the
        // caller gets the unchanged fileOrder back.
        if (count > 0) {
            return newFileOrder;
        }
        return fileOrder;
    }

    @Override
    public Long saveTicketAttach(Image image, Map<String, Object> entity, String entityCode) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EntityMeta.Ticket.TENANT_ID.code(), image.getTenantId());
        jsonObject.put(EntityMeta.Ticket.IMAGE_ID.code(), image.getId());
        jsonObject.put(EntityMeta.Ticket.BILL_CODE.code(), image.getBillCode());
        // A bill code hooks the ticket and copies the bill's system source and id. MapUtils
        // returns null for a missing key or a null bill map, so the ticket still saves without
        // those two fields.
        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            Map<String, Object> billMap = billService.selectBillMapByCode(image.getTenantId(), image.getBillCode(), EntityMeta.BaseBill.code());
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._1.getCode());
            jsonObject.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
            jsonObject.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), MapUtils.getString(billMap, EntityMeta.BaseBill.SYSTEM_SOURCE.code()));
            jsonObject.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), MapUtils.getLong(billMap, EntityMeta.BaseBill.ID.code()));

        } else {
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode());
        }
        jsonObject.put(EntityMeta.Ticket.BATCH_NO.code(), image.getBatchNo());
        jsonObject.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), image.getBillEntityCode());
        jsonObject.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), image.getBillEntityCode());
        jsonObject.put(EntityMeta.Ticket.SERIAL_NUMBER.code(), image.getSerialNumber());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_SOURCE.code(), image.getImageSource());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_ORIG.code(), image.getImageSource());
        jsonObject.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.NOT_CHECK.getCode());
        jsonObject.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._3.getCode());
        // Marks the ticket as an attachment rather than a recognised invoice type.
        jsonObject.put(EntityMeta.Ticket.INVOICE_TYPE.code(), InvoiceType.FJ.getCode());//设为附件
        jsonObject.put(EntityMeta.Ticket.IS_PUBLIC.code(), image.getIsPublic());
        jsonObject.put(EntityMeta.Ticket.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        jsonObject.put(EntityMeta.Ticket.CREATE_USER_CODE.code(), image.getCreateUserCode());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_ID.code(), image.getCreateUserId());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_NAME.code(), image.getCreateUserName());
        jsonObject.put(EntityMeta.Ticket.SCAN_TIME.code(), System.currentTimeMillis());
        jsonObject.put("imageOTMTicket.id", image.getId());
        jsonObject.put(EntityMeta.Ticket.TICKET_CODE.code(), entityCode);
        jsonObject.put(EntityMeta.TicketAttachment.ATTACHMENT_NAME.code(), image.getFileName());
        // Exception status 1 fills the exception fields and status 2 fills the warning fields; any
        // other status leaves both unset.
        if (ExceptionStatus._1.getCode().equals(image.getExceptionStatus())) {
            jsonObject.put(EntityMeta.Ticket.EXCEPTION_STATUS.code(), ExceptionStatus._1.getCode());
            jsonObject.put(EntityMeta.Ticket.EXCEPTION_INFO.code(), image.getExceptionInfo());
        }
        if (ExceptionStatus._2.getCode().equals(image.getExceptionStatus())) {
            jsonObject.put(EntityMeta.Ticket.WARNING_STATUS.code(), YesNo._1.getCode());
            jsonObject.put(EntityMeta.Ticket.WARNING_INFO.code(), image.getWarningInfo());
        }
        jsonObject.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
        jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), 1);
        // Pre-data JSON is merged after the fields above, so any key it contains replaces the
        // value built here. For example, an invoice type in the pre-data overrides the attachment
        // type.
        if (StringUtils.isNotBlank(image.getTicketPreData())) {
            jsonObject.putAll(JSON.parseObject(image.getTicketPreData()));
        }
        // Merge order sets precedence: built fields, then pre-data, then the ten ext fields, then
        // the caller's entity map. Later sources overwrite earlier ones for the same key.
        imageToTicket(image, jsonObject);
        jsonObject.putAll(entity);
        // The same entityCode names both the entity being created and the TICKET_CODE value stored
        // in it.
        return plainEntityServiceWrapper.create(entityCode, jsonObject);
    }

    /**
     * Puts all ten ext keys on every call, even when a value is null, so a null ext value still
     * replaces a same-named key taken from the pre-data. The keys are the Image metadata codes,
     * not the Ticket ones.
     */
    private void imageToTicket(Image image, JSONObject discern) {
        discern.put(EntityMeta.Image.EXT1.code(), image.getExt1());
        discern.put(EntityMeta.Image.EXT2.code(), image.getExt2());
        discern.put(EntityMeta.Image.EXT3.code(), image.getExt3());
        discern.put(EntityMeta.Image.EXT4.code(), image.getExt4());
        discern.put(EntityMeta.Image.EXT5.code(), image.getExt5());
        discern.put(EntityMeta.Image.EXT6.code(), image.getExt6());
        discern.put(EntityMeta.Image.EXT7.code(), image.getExt7());
        discern.put(EntityMeta.Image.EXT8.code(), image.getExt8());
        discern.put(EntityMeta.Image.EXT9.code(), image.getExt9());
        discern.put(EntityMeta.Image.EXT10.code(), image.getExt10());
    }

    public UploadServiceImpl(PlainEntityServiceWrapper plainEntityServiceWrapper, TaskQueueService taskQueueService, ImageFileService imageFileService, ImageService imageService, BillService billService) {
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.taskQueueService = taskQueueService;
        this.imageFileService = imageFileService;
        this.imageService = imageService;
        this.billService = billService;
    }
}
