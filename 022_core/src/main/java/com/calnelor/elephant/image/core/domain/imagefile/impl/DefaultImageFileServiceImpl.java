/*
 * Stores and queries image-file records through an entity service, and builds the image and ticket
 * records that stand for an uploaded file. Most reads build a condition request, call
 * findByCondition and map each returned row to an ImageFile; when the call fails or the count is
 * zero they return an empty list, or null for single-record lookups. Saving a file without an MD5
 * starts a background task on the shared image thread pool, which hashes the downloaded file and
 * writes the hash back by id. For attachments, initFileImageAttachment builds the image JSON that
 * saveFileImageAttachment stores, and saveFileTicket then links a new ticket to that stored image
 * id. convertFileSuffixType and getFileTransformTypeConfig decide how office files are converted.
 */
package com.calnelor.elephant.image.core.domain.imagefile.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.file.FileTranFormTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.FileType;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.TransformStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultImageFileServiceImpl implements ImageFileService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Typed entity access; each call is paired with the entity class that entityClass() resolves.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private TicketService ticketService;

    /**
     * Entity access by code string rather than entity class; used for the background MD5 update
     * and for ticket creation.
     */
    @Autowired
    private PlainEntityServiceWrapper plainEntityServiceWrapper;

    /**
     * Pool on which md5() runs its download-and-hash tasks, so saving does not wait for the
     * download.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    /**
     * Holds the tenant code, which md5() copies from the calling thread onto the pool thread.
     */
    @Autowired
    private ContextService contextService;

    /**
     * Resolves the image-file entity class on every call; Optional.get throws
     * NoSuchElementException if the code is not registered, so every method that uses it fails in
     * that case.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(EntityMeta.ImageFile.code());
        return entityOpt.get();
    }

    /**
     * 计算md5
     *
     * @param imageFileId
     * @param fileUrl
     */
    private void md5(Long imageFileId, String fileUrl) {
        // A null or non-positive id means there is no record to update, so no download is started.
        if (imageFileId == null || imageFileId <= 0) {
            return;
        }
        // Read on the caller's thread before submitting, because the lambda runs later on a pool
        // thread.
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        CompletableFuture.runAsync(() -> {
                    // Sets the captured tenant code on the worker thread before the update, so the
                    // write uses the same tenant as the save.
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                    try (InputStream is = HttpUtils.doGetInputStream(fileUrl)) {
                        // A null stream is turned into an exception so that it reaches the same
                        // log-only catch as any other download failure.
                        if (null == is) {
                            throw new ElephantException("图片下载失败");
                        }

                        // The hash is taken over the whole stream as lowercase hex; only FILE_MD5
                        // is written, so the other fields of the record are left as they are.
                        String md5 = DigestUtils.md5Hex(is);
                        Map<String, Object> update = new HashMap<>();
                        update.put(EntityMeta.ImageFile.FILE_MD5.code(), md5);
                        plainEntityServiceWrapper.updateById(EntityMeta.ImageFile.code(), imageFileId, update);
                    } catch (Exception e) {
                        // Failures are only logged: the caller has already returned, and the
                        // record simply keeps no MD5.
                        logger.error("计算md5异常", e);
                    } finally {
                        // Clears the context in finally, so the tenant set above is not left on
                        // the pooled thread for its next task.
                        contextService.clear();
                    }
                }
                , imageThreadPool);
    }

    @Override
    public Long saveImageFile(ImageFile imageFile) {
        // Converts the entity to the field map that create() expects; a Left result is logged and
        // turned into a null id.
        Map<String, Object> obj = imageFile.toOQSMap();
        Either<String, Long> either = this.entityService.create(entityClass(), obj);
        if (either.isLeft()) {
            logger.error("保存异常", either.getLeft());
            return null;
        }
        // The hash is computed only when the caller gave none. It is written asynchronously, so
        // the returned id may be read before FILE_MD5 is set.
        if (StringUtils.isBlank(imageFile.getFileMd5())) {
            //计算md5
            md5(either.get(), imageFile.getFileUrl());
        }
        return either.get();
    }

    @Override
    public ImageFile selectByTaskId(String taskId) {
        // Matches on task id alone; if several records share the task id, only the first returned
        // row is used.
        ConditionQueryRequest request = new RequestBuilder().field(EntityMeta.ImageFile.TASK_ID.code(), ConditionOp.eq, taskId).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return null;
        }
        // A zero count is treated as not found, the same as a failed query.
        if (either.get()._1().intValue() == 0) {
            return null;
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList()).get(0);
        }
    }

    @Override
    public boolean updateImageFileByTaskId(String taskId, JSONObject jsonObject) {
        // Looks the record up by task id first, because the update needs the record's id; when
        // nothing matches, no update is attempted and false is returned.
        ImageFile imageFile = selectByTaskId(taskId);
        if (ValidatorUtil.isEmpty(imageFile)) {
            return false;
        }
        // Returns true only when updateById gives a Right; the JSON keys are passed through as
        // field codes.
        return this.entityService.updateById(entityClass(), imageFile.getId(), jsonObject).isRight();
    }

    @Override
    public boolean updateImageFileById(Long id, JSONObject jsonObject) {
        return this.entityService.updateById(entityClass(), id, jsonObject).isRight();
    }

    @Override
    public List<ImageFile> selectByBillCode(Long tenantId, String billCode) {

        // Both conditions apply together, so records with the same bill code under another tenant
        // are excluded.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ImageFile.BILL_CODE.code(), ConditionOp.eq, billCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(
                entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        if (either.get()._1().intValue() == 0) {
            return new ArrayList<>();
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
        }
    }

    @Override
    public List<ImageFile> selectNotTransByBillCode(Long tenantId, String billCode) {

        // Same as selectByBillCode, with TRANSFORM_STATUS also required to equal
        // TransformStatus._1.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ImageFile.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), ConditionOp.eq, TransformStatus._1.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                this.entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        if (either.get()._1().intValue() == 0) {
            return new ArrayList<>();
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
        }
    }

    @Override
    public List<ImageFile> selectByBillCodeAndFileType(Long tenantId, String billCode, List<String> businessFileType) {

        // businessFileType is used with the in operator, so a record matches if its type is any
        // value in the list.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.TENANT.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ImageFile.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.ImageFile.BUSINESS_FILE_TYPE.code(), ConditionOp.in, businessFileType)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(
                entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        if (either.get()._1().intValue() == 0) {
            return new ArrayList<>();
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
        }
    }

    @Override
    public boolean deleteImageFileByIds(List<Long> ids) {

        // A null or empty list returns false without any delete.
        if (ValidatorUtil.isEmpty(ids)) {
            return false;
        }
        // Deletes one record at a time; each deleteOne result is ignored, so true means only that
        // deletes were attempted.
        ids.forEach(id -> {
            this.entityService.deleteOne(entityClass(), id);
        });
        return true;
    }

    @Override
    public boolean deleteImageFileByBillCode(Long tenantId, String billCode) {
        // Finds the bill's files first, since deletion works by id; false when the bill has none.
        List<ImageFile> imageFileList = selectByBillCode(tenantId, billCode);

        if (ValidatorUtil.isEmpty(imageFileList)) {
            return false;
        }
        List<Long> fileIds = imageFileList.stream().map(ImageFile::getId).collect(Collectors.toList());
        // The boolean from deleteImageFileByIds is not used; true is returned once the list is
        // non-empty.
        deleteImageFileByIds(fileIds);
        return true;
    }

    @Override
    public ImageFile selectOne(Long fileId) {

        if (null == fileId) {
            return null;
        }

        // A failed lookup gives null, the same as a null id.
        Either<String, Map<String, Object>> either = this.entityService.findOne(entityClass(), fileId);
        if (either.isLeft()) {
            return null;
        }

        return ImageFile.fromOQSMap(either.get());
    }

    @Override
    public List<ImageFile> selectByFileIds(List<Long> fileIds) {

        // An empty id list returns early instead of querying with an empty in condition.
        if (ValidatorUtil.isEmpty(fileIds)) {
            return new ArrayList<>();
        }

        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.ID.code(), ConditionOp.in, fileIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(
                entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        if (either.get()._1().intValue() == 0) {
            return new ArrayList<>();
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
        }
    }

    @Override
    public List<ImageFile> selectFailedFileByIds(List<Long> fileIds) {
        // Matches ids in fileIds whose TRANSFORM_STATUS equals TransformStatus._3; there is no
        // empty-list guard here, unlike selectByFileIds.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.ID.code(), ConditionOp.in, fileIds)
                .field(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), ConditionOp.eq, TransformStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(
                entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        if (either.get()._1().intValue() == 0) {
            return new ArrayList<>();
        } else {
            return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
        }
    }

    @Override
    public Integer noFinishTransformCount(Long tenantId, String billCode) {

        // Counts the bill's records that have IS_TRANSFORM equal to YesNo._1 and transform status
        // equal to TransformStatus._1; tenant, bill and status are addressed by literal field
        // names here, not by meta codes.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field(EntityMeta.ImageFile.IS_TRANSFORM.code(), ConditionOp.eq, YesNo._1.getCode())
                .field("transform_status", ConditionOp.eq, TransformStatus._1.getCode())
                .build();

        return entityService.count(entityClass(), request);
    }

    @Override
    public FileTransformTypeConfig getFileTransformTypeConfig(Long tenantId) {
        // Config is stored as a JSON string in the tenant's dictionary; a missing or unparsable
        // value gives an empty config rather than null.
        String configStr = this.configService.selectDict(tenantId, DictEnum.FILE_TRANSFORM_TYPE_CONFIG.getCode());
        if (ValidatorUtil.isEmpty(configStr)) {
            return new FileTransformTypeConfig();
        }
        FileTransformTypeConfig typeConfig = JSONObject.parseObject(configStr, FileTransformTypeConfig.class);
        if (ValidatorUtil.isEmpty(typeConfig)) {
            return new FileTransformTypeConfig();
        }

        Map<String, FileTransformInfo> map = new HashMap<>();
        // With no file list, the parsed config is returned without setFileMap being called.
        if (ValidatorUtil.isEmpty(typeConfig.getFileList())) {
            return typeConfig;
        }

        // 将 fileSuffix 拆分成每一项，并存到map里
        typeConfig.getFileList().forEach(item -> {
            // Splits the comma list as written, with no trimming, so "doc, pdf" gives the keys
            // "doc" and " pdf".
            List<String> fileSuffixs = Arrays.stream(item.getFileSuffix().split(",")).collect(Collectors.toList());
            fileSuffixs.forEach(r -> {
                // Later items win on duplicates: if item A lists "doc,docx" and item B lists
                // "docx", then "docx" maps to B and "doc" to A.
                FileTransformInfo previous = map.put(r, item);
            });
        });

        typeConfig.setFileMap(map);
        return typeConfig;
    }

    @Override
    public Long saveFileImageAttachment(Long fileId, ImageFile imageFile, String fileUrlHandle, boolean isTransforming) {
        // Wraps the single image JSON in a list for saveForMap and returns the first id it gives
        // back; an empty result throws ElephantException.
        JSONObject image = initFileImageAttachment(fileId, imageFile, fileUrlHandle, isTransforming);
        List<Long> imageIdList = this.imageService.saveForMap(Arrays.asList(image));
        if (ValidatorUtil.isEmpty(imageIdList)) {
            throw new ElephantException("新增影像失败!");
        }
        return imageIdList.get(0);
    }

    @Override
    public JSONObject initFileImageAttachment(Long fileId, ImageFile imageFile, String fileUrlHandle, boolean isTransforming) {
        //和影像保持一致
        ImageEntity imageEntity = new ImageEntity();
        // Copies ownership, bill and batch fields from the file so that the image belongs to the
        // same tenant and bill.
        imageEntity.setTenantId(imageFile.getTenantId());
        imageEntity.setTenantCode(imageFile.getTenantCode());
        //关联imageFileOTMImage.id
        imageEntity.setFileId(fileId);
        // isPublic is parsed with Integer.valueOf, so its value must be a decimal integer string.
        imageEntity.setIsPublic(Integer.valueOf(imageFile.getIsPublic()));
        imageEntity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        imageEntity.setTenantId(imageFile.getTenantId());
        imageEntity.setBatchNo(imageFile.getBatchNo());
        imageEntity.setBillEntityCode(imageFile.getBillEntityCode());
        imageEntity.setBillCode(imageFile.getBillCode());
        imageEntity.setCreateUserCode(imageFile.getCreateUserCode());
        imageEntity.setSerialNumber(imageFile.getSerialNumber());
        // Image source is set only when the file has a system origin; otherwise it stays unset.
        if (ValidatorUtil.isNotEmpty(imageFile.getSystemOrig())) {
            imageEntity.setImageSource(imageFile.getSystemOrig());
        }

        // Defaults for a record that needs no recognition: no OCR, recognition finished,
        // calculation done. The isTransforming branch below replaces the last two.
        imageEntity.setRequireOcrFlag(YesOrNoEnum.NO.getCode());
        imageEntity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
        imageEntity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
        imageEntity.setExceptionInfo("");
        imageEntity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        imageEntity.setStatus(ImageStatusEnum.NORMAL.getCode());
        imageEntity.setCalculateStatus(YesOrNoEnum.YES.getCode());
        imageEntity.setFileOrder(imageFile.getFileOrder());
        imageEntity.setFileName(imageFile.getFileName());
        // A non-empty attachment name overrides the file name set on the line before.
        if (ValidatorUtil.isNotEmpty(imageFile.getAttachmentName())) {
            imageEntity.setFileName(imageFile.getAttachmentName());
        }

        // The local URL is always "-"; the original URL is kept in fileUrl, and the converted
        // output URL, if any, in fileUrlHandle.
        imageEntity.setFileUrlLocal("-");
        imageEntity.setFileType(imageFile.getFileSuffix());
        imageEntity.setFileUrl(imageFile.getFileUrl());
        imageEntity.setFileUrlHandle(fileUrlHandle);
        // The type of the converted output is taken from the suffix of fileUrlHandle, and is set
        // only when a handle URL is given.
        if (ValidatorUtil.isNotEmpty(fileUrlHandle)) {
            String fileSuffix = FileUtils.getFileSuffix(fileUrlHandle);
            imageEntity.setFileTypeHandle(fileSuffix);
        }
        // 是附件 就一直设置为附件
        imageEntity.setTicketCode(EntityMeta.TicketAttachment.code());

        // 影像的处理
        if (isTransforming) {
            //设置影像类型
            imageEntity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
            //设置识别中
            imageEntity.setRecStatus(RecStatusEnum.IN_REC.getCode());
            //计算中
            imageEntity.setCalculateStatus(CalculateStatusEnum.CALCULATING.getCode());
        } else {
            //设置影像类型为附件
            imageEntity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
            //设置影像类型为文件
            if (ValidatorUtil.isNotEmpty(imageFile.getTransformType())
                    && FileType.PDF.getCode().toLowerCase().equals(imageFile.getTransformType().toLowerCase())
                    || YesNo._0.getCode().equals(imageFile.getIsTransform()) &&
                            Arrays.asList(FileTypeEnum.PDF.getCode().toLowerCase()
                                    , FileTypeEnum.OFD.getCode().toLowerCase()
                                    , FileTypeEnum.DOC.getCode().toLowerCase()
                                    , FileTypeEnum.DOCX.getCode().toLowerCase()
                                    , FileTypeEnum.XLSX.getCode().toLowerCase()
                                    , FileTypeEnum.XLS.getCode().toLowerCase()
                                    , FileTypeEnum.PPTX.getCode().toLowerCase()
                                    , FileTypeEnum.PPT.getCode().toLowerCase()).contains(imageFile.getFileSuffix().toLowerCase())) {
                imageEntity.setImageType(ImageTypeEnum.FILE.getCode());
            }

        }

        // The file link is added after the bean is converted, so the map holds it under the
        // relation key "imageFileOTMImage.id" next to the image fields.
        JSONObject image = BeanUtils.convertJSON(imageEntity);
        image.put("imageFileOTMImage.id", fileId);
        return image;
    }

    @Override
    public Long saveFileTicket(Long imageId, ImageEntity imageEntity, String attachmentName, Map<String, Object> billMap, String entityCode) {
        JSONObject jsonObject = new JSONObject();
        // Fields are copied from the stored image, and imageId is written both as IMAGE_ID and as
        // the relation key further down.
        jsonObject.put(EntityMeta.Ticket.TENANT_ID.code(), imageEntity.getTenantId());
        //影像id
        jsonObject.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
        jsonObject.put(EntityMeta.Ticket.BILL_CODE.code(), imageEntity.getBillCode());
        // A non-empty bill code marks the ticket as hooked at the current time, with bill source
        // and bill id read from billMap; MapUtils returns null when the map or the key is absent.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            //挂接状态
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._1.getCode());
            jsonObject.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
            jsonObject.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), MapUtils.getString(billMap, EntityMeta.BaseBill.SYSTEM_SOURCE.code()));
            jsonObject.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), MapUtils.getLong(billMap, EntityMeta.BaseBill.ID.code()));
        } else {
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode());
        }
        jsonObject.put(EntityMeta.Ticket.BATCH_NO.code(), imageEntity.getBatchNo());
        jsonObject.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), imageEntity.getBillEntityCode());
        // The bill type code is filled from the bill entity code, and SYSTEM_SOURCE and
        // SYSTEM_ORIG both take the image source.
        jsonObject.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), imageEntity.getBillEntityCode());
        jsonObject.put(EntityMeta.Ticket.SERIAL_NUMBER.code(), imageEntity.getSerialNumber());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_SOURCE.code(), imageEntity.getImageSource());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_ORIG.code(), imageEntity.getImageSource());

        // A new ticket starts with no check done, CheckSignStatus._3, invoice type FJ and
        // CalculateStatus._1.
        jsonObject.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.NOT_CHECK.getCode());
        jsonObject.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._3.getCode());
        jsonObject.put(EntityMeta.Ticket.INVOICE_TYPE.code(), InvoiceType.FJ.getCode());
        jsonObject.put(EntityMeta.Ticket.IS_PUBLIC.code(), imageEntity.getIsPublic());
        jsonObject.put(EntityMeta.Ticket.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        jsonObject.put(EntityMeta.Ticket.CREATE_USER_CODE.code(), imageEntity.getCreateUserCode());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_ID.code(), imageEntity.getCreateUserId());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_NAME.code(), imageEntity.getCreateUserName());
        jsonObject.put(EntityMeta.Ticket.SCAN_TIME.code(), System.currentTimeMillis());
        jsonObject.put("imageOTMTicket.id", imageId);
        jsonObject.put(EntityMeta.Ticket.TICKET_CODE.code(), entityCode);

        // 设置为源文件
        if (ValidatorUtil.isNotEmpty(imageEntity.getFileId()) && imageEntity.getFileId() > 0L) {
            jsonObject.put(EntityMeta.Ticket.IS_SOURCE_FILE.code(), YesOrNoEnum.YES.getCode());
        }


        // --------附件的处理---------
        jsonObject.put(EntityMeta.TicketAttachment.ATTACHMENT_NAME.code(), attachmentName);
        // The record is created under the entityCode the caller passes, which is also written as
        // TICKET_CODE; the attachment-name field is keyed by the TicketAttachment meta code.
        return plainEntityServiceWrapper.create(entityCode, jsonObject);
    }

    /**
     * 根据文件类型区分转换类型
     *
     * @param fileSuffix
     * @param transformType
     */
    @Override
    public Integer convertFileSuffixType(String fileSuffix, String transformType) {
        // 只处理word、excel、ppt转换
        if (!Arrays.asList(FileTypeEnum.DOC.getCode(),
                FileTypeEnum.DOCX.getCode(),
                FileTypeEnum.XLS.getCode(),
                FileTypeEnum.XLSX.getCode(),
                FileTypeEnum.PPT.getCode(),
                FileTypeEnum.PPTX.getCode()).contains(fileSuffix.toLowerCase())) {
            // Suffixes outside the word, excel and ppt types get null, meaning no conversion type;
            // the check ignores case.
            return null;
        }
        String newTransformType = transformType;
        // 默认jpg
        if (ValidatorUtil.isEmpty(newTransformType)) {
            // An empty target defaults to "jpg". For example, suffix "DOC" with no transform type
            // is matched as DOC and compared with the PNG, JPG and PDF names in that order.
            newTransformType = "jpg";
        }

        // Stays null when the target name matches none of PNG, JPG or PDF, so an unknown target
        // gives null just like an unsupported suffix.
        Integer fileTranFormType = null;
        FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(fileSuffix.toLowerCase());
        // Only the six suffixes that passed the check above reach this switch; a DOC and a DOCX
        // file map to the same word conversion codes.
        switch (fileTypeEnum) {
            case DOC:
            case DOCX:
                if (FileTypeEnum.PNG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.WORD_TO_PNG.getCode();
                } else if (FileTypeEnum.JPG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.WORD_TO_JPG.getCode();
                } else if (FileTypeEnum.PDF.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.WORD_TO_PDF.getCode();
                }
                break;
            // Excel types map to the EXCEL_TO_* codes, matching the target the same way as the
            // word case.
            case XLS:
            case XLSX:
                if (FileTypeEnum.PNG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.EXCEL_TO_PNG.getCode();
                } else if (FileTypeEnum.JPG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.EXCEL_TO_JPG.getCode();
                } else if (FileTypeEnum.PDF.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.EXCEL_TO_PDF.getCode();
                }
                break;
            // PowerPoint types map to the PPT_TO_* codes, matching the target the same way.
            case PPT:
            case PPTX:
                if (FileTypeEnum.PNG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.PPT_TO_PNG.getCode();
                } else if (FileTypeEnum.JPG.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.PPT_TO_JPG.getCode();
                } else if (FileTypeEnum.PDF.getName().equals(newTransformType.toLowerCase())) {
                    fileTranFormType = FileTranFormTypeEnum.PPT_TO_PDF.getCode();
                }
                break;
        }
        return fileTranFormType;
    }

    @Override
    public List<ImageFile> selectFailedFileByBillCodes(List<String> billCodes) {
        // A null or empty list returns an empty result without running a query.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new ArrayList<>();
        }

        // Matches any listed bill code with TRANSFORM_STATUS equal to TransformStatus._3, across
        // all tenants, since there is no tenant condition.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.ImageFile.BILL_CODE.code(), ConditionOp.in, billCodes)
                .field(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), ConditionOp.eq, TransformStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = this.entityService.findByCondition(
                entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        // No count check here; the returned rows are mapped as they are, so a zero count still
        // yields an empty list.
        return either.get()._2().stream().map(r -> ImageFile.fromOQSMap(r)).collect(Collectors.toList());
    }


}
