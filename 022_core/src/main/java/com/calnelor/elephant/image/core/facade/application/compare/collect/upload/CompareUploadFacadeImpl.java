/*
 * Routes an uploaded comparison file by its lowercased type. Images and XML are saved straight
 * away as comparison image records. When no OCR is needed, which AR-settlement bills force, the
 * saved image is archived as a ticket attachment; otherwise a virtual ticket is linked to it. PDF,
 * OFD and office documents are tagged with a transform task type and handed to the upload service
 * for conversion. reCheckBill publishes a tenant-scoped bill recheck message, and only the
 * image/XML virtual-ticket path returns a non-null id.
 */
package com.calnelor.elephant.image.core.facade.application.compare.collect.upload;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.upload.service.UploadService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 比对上传接口实现
 */
@Service
public class CompareUploadFacadeImpl implements CompareUploadFacade {

    private static final Logger log = LoggerFactory.getLogger(CompareUploadFacadeImpl.class);

    private final CompareImageService imageService;

    /**
     * 上传service
     */
    private final UploadService uploadService;
    private final MQUtils rabbitmqUtils;

    @Override
    public Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile,
                              FileTransformTypeConfig transformConfig) {
        // Delegates with an empty mutable context map, so the transform paths always receive a
        // non-null map.
        return this.executeUpload(baseBill,fileType,image, imageFile,transformConfig, new HashMap<>());
    }

    @Override
    public Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile, FileTransformTypeConfig transformConfig, Map<String, Object > transContext) {
        // The type code is lowercased before lookup, so "PDF" and "pdf" resolve alike; a null
        // fileType throws a NullPointerException here.
        FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(fileType.toLowerCase());
        // Stays null on every path except the virtual-ticket one, so callers get null for archived
        // images and for all transform uploads.
        Long imageId = null;
        switch (fileTypeEnum) {
            case PNG:
            case JPG:
            case JPEG:
            case XML:
                /**
                 * 对应的关联单据为AR结算单据，那么上传图片后，就直接结束图识，实时的结束，不需要在转为request_ocr
                 */
                if (ValidatorUtil.isNotEmpty(baseBill) && SettlementType.AR.getCode().equals(baseBill.getSettlementType())) {
                    image.setRecStatus(RecStatusEnum.FINISH_REC.getCode().toString());
                    // Marking OCR as not needed is what later sends this image down the attachment
                    // branch instead of the virtual-ticket branch.
                    image.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
                    image.setImageType(ImageType._99.getCode());
                    image.setBillEntityCode(baseBill.getBillTypeCode());
                    image.setTicketCode(EntityMeta.CompareTicketAttachment.code());
                    image.setCalculateStatus(CalculateStatus._1.getCode());
                }
                // xml文件处理
                if(fileTypeEnum == FileTypeEnum.XML){
                    // For XML, the handled URL comes from the transform config entry keyed by this
                    // type's code, and falls back to the original file URL when there is no entry.
                    // The handled type is then taken from that URL's suffix, so transformConfig
                    // must be non-null for XML.
                    FileTransformInfo xmlFileInfo = MapUtils.getObject(transformConfig.getFileMap(),fileTypeEnum.getCode());
                    image.setFileUrlHandle(xmlFileInfo != null ? xmlFileInfo.getDefaultImageUrl() : image.getFileUrl());
                    image.setFileTypeHandle(FileUtils.getFileSuffix(image.getFileUrlHandle()));
                }
                // The image is saved through its map form as a one-element batch; an empty id list
                // means nothing was stored, so the method returns null and creates no ticket.
                JSONObject imageJson = new JSONObject(image.toOQSMap());
                List<Long> itemIds = imageService.saveForMap(Arrays.asList(imageJson));
                if (ValidatorUtil.isEmpty(itemIds)) {
                    return imageId;
                }
                /**
                 * 不需要ocr 直接归档生成附件，否则生成虚拟票
                 */
                if (RequireOcrFlagEnum.NOT_NEED.getCode().toString().equals(image.getRequireOcrFlag())) {
                    // The saved id is written back onto the image first, because the attachment is
                    // built from the image object and not from a separate id argument.
                    image.setId(itemIds.get(0));
                    uploadService.saveTicketAttach(image, new HashMap<>(),EntityMeta.CompareTicketAttachment.code());
                    return imageId;
                }
                // Only here does the method produce a result: the first saved id is both linked to
                // the new virtual ticket and returned.
                uploadService.saveTicketVirtual(image, itemIds.get(0),EntityMeta.CompareTicketVirtual.code());
                imageId = itemIds.get(0);
                break;
            case PDF:
                // Each transform branch stamps the same task type on imageFile that it passes to
                // transformAndSaveImage, so the stored record and the call agree on the conversion
                // kind.
                imageFile.setTaskType(TaskTypeEnum.COMPARE_PDF_TRANSFORM.getType());
                uploadService.transformAndSaveImage(TaskTypeEnum.COMPARE_PDF_TRANSFORM, imageFile, transformConfig,
                        EntityMeta.CompareImage.code(),baseBill,transContext);
                break;
            case OFD:
                imageFile.setTaskType(TaskTypeEnum.COMPARE_OFD_TRANSFORM.getType());
                uploadService.transformAndSaveImage(TaskTypeEnum.COMPARE_OFD_TRANSFORM, imageFile, transformConfig,
                        EntityMeta.CompareImage.code(),baseBill,transContext);
                break;
            case DOC:
            case DOCX:
            case XLS:
            case XLSX:
            case PPT:
            case PPTX:
                imageFile.setTaskType(TaskTypeEnum.COMPARE_FILE_TRANSFORM.getType());
                uploadService.transformAndSaveImage(TaskTypeEnum.COMPARE_FILE_TRANSFORM, imageFile, transformConfig,
                        EntityMeta.CompareImage.code(),baseBill,transContext);
                break;
            // Any other type does nothing and returns null.
            default:
        }
        return imageId;
    }

    @Override
    public void reCheckBill(Long tenantId, String tenantCode, String billCode, String source) {
        // Tenant id, bill code and source go in the message body, while the tenant code travels
        // only as a header.
        Map<String, Object > paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        // Sent through a direct exchange under this fixed queue name, so the consumer must listen
        // on exactly this key.
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueueCompare", paramMap, headers);
    }

    /**
     * All three collaborators are constructor-injected and final, so the service is fully wired
     * before any upload call.
     */
    public CompareUploadFacadeImpl(CompareImageService imageService, UploadService uploadService, MQUtils rabbitmqUtils) {
        this.imageService = imageService;
        this.uploadService = uploadService;
        this.rabbitmqUtils = rabbitmqUtils;
    }
}
