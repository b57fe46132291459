/*
 * Turns uploaded files into stored image records. getUploadImageUrl takes a base64 string or an
 * http URL and returns a URL to save. Along the way it may compress JPG/PNG data above a size
 * threshold, and it writes the generated file name and the storage key onto the given ImageFile.
 * initImage and initImageFile build the Image and ImageFile from an UploadImageRequestDto whose
 * tenant and user fields initSystemField fills from the logged-in user. executeUpload then saves
 * images and XML directly with a ticket attachment or virtual ticket, and hands PDF, OFD and
 * Office files to transform tasks. Zip uploads are expanded into their entries, and bill rechecks
 * are sent to a message queue.
 */
package com.calnelor.elephant.image.core.facade.application.collect.upload;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.upload.service.UploadService;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.FileHeadTypeEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.FileHelpUtils;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.core.util.ZipUtils;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.ImageStatus;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring bean; imagePressSize (bytes, default 512000) and downloadImagePath are injected from
 * configuration after construction, so they are not yet set inside the constructor.
 */
@Service
public class UploadFacadeImpl implements UploadFacade {

    private static final Logger log = LoggerFactory.getLogger(UploadFacadeImpl.class);


    /**
     * OQS
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    /**
     * imageService stores image maps in executeUpload; uploadService does the attachment,
     * virtual-ticket, transform and ordering work the facade delegates to.
     */
    private final ImageService imageService;
    private final UploadService uploadService;
    private final DictionaryService dictionaryService;
    private final TicketService ticketService;
    private final FileService fileService;

    /**
     * 文件大小压缩的最低阈值
     */
    @Value("${image.imagePressSize:512000}")
    private Long imagePressSize;

    /**
     * 本地存储图片路径
     */
    @Value("${image.downloadImagePath:/downloadimage/}")
    private String downloadImagePath;

    /**
     * Only reCheckBill uses this, to publish the bill recheck message.
     */
    private final MQUtils rabbitmqUtils;

    public UploadFacadeImpl(PlainEntityServiceWrapper plainEntityServiceWrapper,
                            ImageService imageService,
                            UploadService uploadService,
                            DictionaryService dictionaryService,
                            TicketService ticketService,
                            FileService fileService,
                            MQUtils rabbitmqUtils) {
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.imageService = imageService;
        this.uploadService = uploadService;
        this.dictionaryService = dictionaryService;
        this.ticketService = ticketService;
        this.fileService = fileService;
        this.rabbitmqUtils = rabbitmqUtils;
    }

    /**
     * Returns "" for an empty source, null when no stream can be obtained, the source URL itself
     * when it is kept as is, or else the URL from the file service after upload. JPG/JPEG/PNG
     * sources are checked against imagePressSize: a small URL image is either re-uploaded (source
     * _10) or returned unchanged. A large URL image or any base64 image goes through
     * pictureCompress. Other types are re-uploaded only for source _10 URLs; otherwise a URL is
     * returned unchanged and base64 is decoded.
     */
    @Override
    public String getUploadImageUrl(Long tenantId, Long userId, String fileSource, String fileSuffix, ImageFile imageFile) {

        if (ValidatorUtil.isEmpty(fileSource)) {
            return "";
        }
        //获取文件名称
        String fileName = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));
        imageFile.setFileName(fileName);

        InputStream inputStream = null;
        if (Arrays.asList(FileTypeEnum.JPG.getCode(),
                FileTypeEnum.JPEG.getCode(), FileTypeEnum.PNG.getCode()).contains(fileSuffix)) {

            // Any source that does not start with "http" is treated as base64 text, with or
            // without a "data:" prefix.
            if (fileSource.startsWith("http")) {
                long imageSize = ImageUtils.getImageSize(fileSource);
                // With the default threshold, a 400000-byte image is at most 512000, so it is not
                // compressed; a 600000-byte image falls through to download and compression below.
                if (imageSize <= imagePressSize) {
                    //来源10：URL文件下载后重新上传
                    if (ImageSource._10.getCode().equals(imageFile.getSystemOrig())) {
                        inputStream = FileHelpUtils.httpURlToStream(fileSource);
                        return imageFileUpload(inputStream, tenantId, userId, fileName + fileSuffix, imageFile);
                    } else {
                        //其他来源 图片URL直接落库 无需进行保存处理
                        return fileSource;
                    }
                }
                // Only images above the threshold reach here. A failed download ends the call with
                // null before compression is tried.
                inputStream = FileHelpUtils.httpURlToStream(fileSource);
                if (null == inputStream) {
                    return null;
                }
            }

            //2、图片文件压缩到半兆
            inputStream = pictureCompress(fileSource, inputStream);

        } else {
            // 其实文件 URL类型类型的不需要处理 直接返回URL即可
            if (fileSource.startsWith("http")) {
                //来源10：URL文件下载后重新上传
                if (ImageSource._10.getCode().equals(imageFile.getSystemOrig())) {
                    inputStream = FileHelpUtils.httpURlToStream(fileSource);
                    // For source _10 the suffix detected from the file's header replaces the
                    // caller's suffix, so a mislabeled file is stored under its real type. The
                    // caller's suffix is kept if no type is detected.
                    String newFileSuffix = fileSuffix;
                    FileHeadTypeEnum fileHeadTypeEnum = FileHelpUtils.getFileUrlType(fileSource);
                    if (null != fileHeadTypeEnum) {
                        newFileSuffix = fileHeadTypeEnum.getFileSuffix();
                    }
                    return imageFileUpload(inputStream, tenantId, userId, fileName + newFileSuffix, imageFile);
                } else {
                    //其他来源 图片URL直接落库 无需进行保存处理
                    return fileSource;
                }
            } else {
                //获取文件输入流
                inputStream = fileBase64ToInputStream(fileSource);
            }
        }
        // Null here means the base64 text was empty, or the data URI did not split into exactly
        // two parts, or pictureCompress returned null.
        if (null == inputStream) {
            return null;
        }
        //3、上传文件到存储
        return imageFileUpload(inputStream, tenantId, userId, fileName + fileSuffix, imageFile);
    }

    /**
     * 图片压缩
     *
     * @param fileSource
     * @param byteArrayInputStream
     * @return
     */
    private InputStream pictureCompress(String fileSource, InputStream byteArrayInputStream) {
        // For base64 input the given stream is ignored and replaced by the decoded bytes. For URL
        // input the given stream is measured with available(), so the size is whatever that stream
        // reports as readable at that moment.
        long imageSize = 0;
        InputStream newByteArrayInputStream = byteArrayInputStream;
        try {
            if (!fileSource.startsWith("http")) {
                String base64File = fileSource;
                if (fileSource.startsWith("data:")) {
                    // A data URI such as "data:image/png;base64,AAAA" splits on the comma into a
                    // header and a payload. Any other count of parts, or an empty payload, yields
                    // null.
                    String[] arr = fileSource.split(",");
                    if (arr.length != 2 || !ValidatorUtil.isNotEmpty(arr[1])) {
                        return null;
                    }
                    base64File = arr[1];
                }
                //获取文件流
                byte[] imgBytes = java.util.Base64.getDecoder().decode(base64File);
                newByteArrayInputStream = new ByteArrayInputStream(imgBytes);
                imageSize = newByteArrayInputStream.available();
                log.info("-----pictureCompress: base64File - imageSize:{}", imageSize);
            } else {
                imageSize = newByteArrayInputStream.available();
            }
            // Both the scale and quality factors come from ImageUtils as functions of the byte
            // size. They are only applied when the size exceeds imagePressSize.
            double scaleRate = ImageUtils.getScaleRate(imageSize);
            double qualityRate = ImageUtils.getQualityRate(imageSize);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (imageSize > imagePressSize) {
                // Thumbnails reads the whole input stream, and the compressed bytes replace it as
                // a fresh in-memory stream. An image at or below the threshold is returned
                // untouched.
                Thumbnails.of(newByteArrayInputStream).scale(scaleRate).outputQuality(qualityRate).toOutputStream(baos);
                newByteArrayInputStream = new ByteArrayInputStream(baos.toByteArray());
            }
            log.info("-----pictureCompress,srcSize:{},resultSize:{}", imageSize, newByteArrayInputStream.available());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return newByteArrayInputStream;
    }

    /**
     * 上传文件到存储
     *
     * @param inputStream
     * @param tenantId
     * @param userId
     * @param fileName
     * @param imageFile
     * @return
     */
    private String imageFileUpload(InputStream inputStream, Long tenantId, Long userId, String fileName, ImageFile imageFile) {
        // Uploads the stream and stores the returned key as text on imageFile, then asks for the
        // key's URL. The key is set before the URL lookup, so a failed lookup still leaves the key
        // on imageFile.
        try {
            Long fileKey = fileService.uploadFile(tenantId, userId, fileName, inputStream);
            if (ValidatorUtil.isEmpty(fileKey)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            imageFile.setFileKey(fileKey.toString());

            String url = fileService.getFileUrl(tenantId, userId, fileKey);
            if (ValidatorUtil.isEmpty(url)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            return url;
        } catch (Exception e) {
            //文件上传异常处理 接口返回异常
            log.error("上传至文件服务失败!", e);
            throw new ElephantException("上传至文件服务失败!");
        }
    }

    /**
     * 图片文件转为输入流
     *
     * @param base64File
     * @return
     */
    private InputStream fileBase64ToInputStream(String base64File) {
        // Same data URI handling as pictureCompress, but without size checks or compression. It is
        // used for non-image uploads and for zip contents.
        if (ValidatorUtil.isEmpty(base64File)) {
            return null;
        }
        String newBase64File = base64File;
        if (base64File.startsWith("data:")) {
            String[] arr = base64File.split(",");
            if (arr.length != 2 || !ValidatorUtil.isNotEmpty(arr[1])) {
                return null;
            }
            newBase64File = arr[1];
        }
        //获取文件流
        byte[] imgBytes = java.util.Base64.getDecoder().decode(newBase64File);
        return new ByteArrayInputStream(imgBytes);
    }

    /**
     * Thin pass-through to uploadService with the same arguments.
     */
    @Override
    public Long saveTicketAttach(Image image, Map<String, Object> entity, String entityCode) {
        return uploadService.saveTicketAttach(image, entity, entityCode);
    }

    /**
     * With a positive parentImageId, loads that image by id from entityCode. If it is a bill-type
     * image, it is replaced by the first cover found for billCode, but only when such covers
     * exist. A null, zero or negative parent id instead looks the image up by bill code.
     */
    @Override
    public Image getInsertImage(Long tenantId, Long parentImageId, String billCode, String entityCode) {
        Image image = null;
        if (parentImageId != null && parentImageId > 0) {
            Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(entityCode, parentImageId);
            image = Image.fromOQSMap(imageMap);
            if (ValidatorUtil.isNotEmpty(image) && ImageTypeEnum.BILL.getCode().toString().equals(image.getImageType())) {
                List<Image> imageList = uploadService.selectCoversByBillCode(entityCode, tenantId, billCode);
                if (ValidatorUtil.isNotEmpty(imageList)) {
                    image = imageList.get(0);
                }
            }
        } else {
            image = uploadService.getFileOrderByBillCode(entityCode, tenantId, billCode);
        }
        return image;
    }

    /**
     * Every new image starts with status _1, not manually unhooked, no exception, not returned,
     * and "-" as its local URL. The creator comes from the request fields that initSystemField
     * sets.
     */
    @Override
    public Image initImage(UploadImageRequestDto request) {
        Image image = new Image();
        image.setTenantId(request.getTenantId());
        image.setTenantCode(request.getTenantCode());
        image.setStatus(ImageStatus._1.getCode());
        image.setIsManualUnhook(YesNo._0.getCode());
        image.setExceptionStatus(YesNo._0.getCode());
        image.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode().toString());
        image.setFileUrlLocal("-");
        image.setCreateUserCode(request.getUserCode());
        image.setCreateUserId(request.getUserId());
        image.setCreateUserName(request.getUserName());

        // Only an OCR flag equal to the code of YesNo._0 marks the image as recognized, with OCR
        // not needed and calculation status _1. Any other value, null included, leaves it awaiting
        // OCR.
        if (YesNo._0.getCode().equals(request.getRequireOcrFlag())) {
            image.setRecStatus(RecStatusEnum.FINISH_REC.getCode().toString());
            image.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
            image.setCalculateStatus(CalculateStatus._1.getCode());
        } else {
            image.setRecStatus(RecStatusEnum.NOT_REC.getCode().toString());
            image.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode().toString());
        }

        image.setImageSource(request.getImageSource());
        // A non-empty systemOrig takes precedence over imageSource as the image source.
        if (ValidatorUtil.isNotEmpty(request.getSystemOrig())) {
            image.setImageSource(request.getSystemOrig());
        }

        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            image.setBillCode(request.getBillCode());
        }

        if (ValidatorUtil.isNotEmpty(request.getBillEntityCode())) {
            image.setBillEntityCode(request.getBillEntityCode());
        }

        if (ValidatorUtil.isNotEmpty(request.getSerialNumber())) {
            image.setSerialNumber(request.getSerialNumber());
        }

        // The image goes through its map form so that keys from ext which have no Image setter can
        // be merged in, and then read back by fromOQSMap.
        Map<String, Object> imageMap = image.toOQSMap();

        //字段映射fromfilter
        if (ValidatorUtil.isNotEmpty(request.getExt())) {
            // The pre-data is the ext without its id and token keys. A nested "area" object is
            // flattened into the ticket's area id, code and name fields and then dropped.
            JSONObject ticketPreData = new JSONObject(request.getExt());
            ticketPreData.remove(EntityMeta.Image.ID.code());
            ticketPreData.remove("token");

            JSONObject area = request.getExt().getJSONObject("area");
            if (ValidatorUtil.isNotEmpty(area)) {
                ticketPreData.put(EntityMeta.Ticket.AREA_ID.code(), area.get("orgId"));
                ticketPreData.put(EntityMeta.Ticket.AREA_CODE.code(), area.get("orgCode"));
                ticketPreData.put(EntityMeta.Ticket.AREA_NAME.code(), area.get("orgName"));
            }
            ticketPreData.remove("area");

            // The pre-data is stored as one JSON string. Dictionary-mapped ext fields are then
            // merged with putAll, so they overwrite any image field of the same key set above.
            imageMap.put(EntityMeta.Image.TICKET_PRE_DATA.code(), ticketPreData.toJSONString());
            imageMap.putAll(dictionaryService.getExtFields(request.getTenantId(), ReceiveFilterEnums.IMAGE, request.getExt()));
        }
        return Image.fromOQSMap(imageMap);
    }

    /**
     * Mirrors initImage for the file record. systemOrig again overrides imageSource, and the same
     * OCR flag rule applies, but every file is marked for transformation.
     */
    @Override
    public ImageFile initImageFile(UploadImageRequestDto request) {
        ImageFile imageFile = new ImageFile();
        imageFile.setTenantId(request.getTenantId());
        imageFile.setTenant(String.valueOf(request.getTenantId()));
        imageFile.setTenantCode(request.getTenantCode());
        imageFile.setCreateUserId(request.getUserId());
        imageFile.setCreateUserName(request.getUserName());
        imageFile.setCreateUserCode(request.getUserCode());
        imageFile.setSystemOrig(request.getImageSource());
        if (ValidatorUtil.isNotEmpty(request.getSystemOrig())) {
            imageFile.setSystemOrig(request.getSystemOrig());
        }

        if (YesNo._0.getCode().equals(request.getRequireOcrFlag())) {
            imageFile.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
        } else {
            imageFile.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode().toString());
        }

        imageFile.setIsTransform(String.valueOf(YesOrNoEnum.YES.getCode()));

        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            imageFile.setBillCode(request.getBillCode());
        }

        if (ValidatorUtil.isNotEmpty(request.getBillEntityCode())) {
            imageFile.setBillEntityCode(request.getBillEntityCode());
        }

        if (ValidatorUtil.isNotEmpty(request.getSerialNumber())) {
            imageFile.setSerialNumber(request.getSerialNumber());
        }

        // When an org code is present, the org id, code and name are written into ext and ext is
        // set back on the request. A new ext is created if the request had none. Calling this
        // before initImage therefore also carries the org fields into the image's pre-data.
        if (ValidatorUtil.isNotEmpty(request.getOrgCode())) {
            JSONObject ext = ValidatorUtil.isNotEmpty(request.getExt()) ? request.getExt() : new JSONObject();
            ext.put(EntityMeta.Ticket.ORG_ID.code(), request.getOrgId());
            ext.put(EntityMeta.Ticket.ORG_CODE.code(), request.getOrgCode());
            ext.put(EntityMeta.Ticket.ORG_NAME.code(), request.getOrgName());
            request.setExt(ext);
        }

        if (ValidatorUtil.isNotEmpty(request.getExt())) {
            imageFile.setExt(request.getExt().toJSONString());
        }
        return imageFile;
    }

    /**
     * Delegates with a new empty transform context.
     */
    @Override
    public Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile, FileTransformTypeConfig transformConfig) {
        return executeUpload(baseBill, fileType, image, imageFile, transformConfig, new HashMap<>());
    }

    /**
     * The file type is lowercased before lookup, so "PDF" and "pdf" pick the same branch. A type
     * with no case here returns null without saving anything.
     */
    @Override
    public Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile, FileTransformTypeConfig transformConfig, Map<String, Object> transContext) {

        FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(fileType.toLowerCase());
        Long imageId = null;
        switch (fileTypeEnum) {
            case PNG:
            case JPG:
            case JPEG:
            case XML:
                //回单影像判断OCR标识
                if (ValidatorUtil.isNotEmpty(baseBill) && SettlementType.AR.getCode().equals(baseBill.getSettlementType())) {
                    image.setRecStatus(RecStatusEnum.FINISH_REC.getCode().toString());
                    image.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
                    image.setImageType(ImageType._99.getCode());
                    image.setBillEntityCode(baseBill.getBillTypeCode());
                    image.setTicketCode(EntityMeta.TicketAttachment.code());
                    image.setCalculateStatus(CalculateStatus._1.getCode());
                }
                if (fileTypeEnum == FileTypeEnum.XML) {
                    // XML uses the default image URL from the transform config's entry for "xml"
                    // as the displayed URL, falling back to its own file URL. The display type is
                    // taken from that URL's suffix.
                    FileTransformInfo xmlFileInfo = MapUtils.getObject(transformConfig.getFileMap(), fileTypeEnum.getCode());
                    image.setFileUrlHandle(xmlFileInfo!=null ? xmlFileInfo.getDefaultImageUrl() : image.getFileUrl());
                    image.setFileTypeHandle(FileUtils.getFileSuffix(image.getFileUrlHandle()));
                }

                JSONObject imageJson = new JSONObject(image.toOQSMap());
                List<Long> itemIds = imageService.saveForMap(Arrays.asList(imageJson));
                // If saving returns no ids the method returns null.
                if (ValidatorUtil.isEmpty(itemIds)) {
                    return imageId;
                }
                // Images that need no OCR get an attachment record using the saved id and return
                // null, so a non-null id comes back only for images awaiting OCR.
                if (RequireOcrFlagEnum.NOT_NEED.getCode().toString().equals(image.getRequireOcrFlag())) {
                    image.setId(itemIds.get(0));
                    uploadService.saveTicketAttach(image, new HashMap<>(), EntityMeta.TicketAttachment.code());
                    return imageId;
                }
                imageId = itemIds.get(0);
                // A virtual ticket is created only when no base ticket already references the new
                // image, so repeat calls do not add a second one.
                List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);
                if (ValidatorUtil.isEmpty(ticketEntityList)) {
                    uploadService.saveTicketVirtual(image, itemIds.get(0), EntityMeta.TicketVirtual.code());
                }
                break;
            case PDF:
                // PDF, OFD and Office files set the matching task type on imageFile before the
                // transform call, then return whatever id the transform returns.
                imageFile.setTaskType(TaskTypeEnum.PDF_TRANSFORM.getType());
                imageId = uploadService.transformAndSaveImage(TaskTypeEnum.PDF_TRANSFORM, imageFile, transformConfig, EntityMeta.Image.code(), baseBill, transContext);
                break;
            case OFD:
                imageFile.setTaskType(TaskTypeEnum.OFD_TRANSFORM.getType());
                imageId = uploadService.transformAndSaveImage(TaskTypeEnum.OFD_TRANSFORM, imageFile, transformConfig, EntityMeta.Image.code(), baseBill, transContext);
                break;
            case DOC:
            case DOCX:
            case XLS:
            case XLSX:
            case PPT:
            case PPTX:
                imageFile.setTaskType(TaskTypeEnum.FILE_TRANSFORM.getType());
                imageId = uploadService.transformAndSaveImage(TaskTypeEnum.FILE_TRANSFORM, imageFile, transformConfig, EntityMeta.Image.code(), baseBill, transContext);
                break;
            default:
                break;
        }
        return imageId;
    }

    /**
     * Pass-through to uploadService, which takes entityCode first.
     */
    @Override
    public String updateFileOrder(Long imageId, String fileOrder, int size, String entityCode) {
        return uploadService.updateFileOrder(entityCode, imageId, fileOrder, size);
    }


    /**
     * Non-zip items are kept in their original order. Each zip is decoded from base64 and replaced
     * by the entries ZipUtils extracts, and a zip that yields nothing is dropped.
     */
    @Override
    public List<UploadImageDto> checkZipFile(List<UploadImageDto> sourceList, Long tenantId) {
        List<UploadImageDto> resultList = new ArrayList<>();
        // One extraction folder per call, shared by all zips in the list. For tenant 42 and random
        // 1234 with the default path it is "/downloadimage/421234/".
        String filePath = downloadImagePath + tenantId + RandomUtil.randomInt(99999) + "/";

        sourceList.forEach(item -> {
            if (!FileTypeEnum.ZIP.getCode().equals(item.getFileType())) {
                resultList.add(item);
                return;
            }

            String zipFileName = item.getFileName() + item.getFileType();
            InputStream inputStream = fileBase64ToInputStream(item.getFileStream());
            List<UploadImageDto> zipBeanList = ZipUtils.readInnerZipFile(filePath, zipFileName, inputStream);
            if (ValidatorUtil.isNotEmpty(zipBeanList)) {
                resultList.addAll(zipBeanList);
            }
        });

        return resultList;
    }

    /**
     * Overwrites the request's tenant and user fields with the authorized user's values, so
     * anything the client sent in those fields is replaced.
     */
    @Override
    public void initSystemField(UploadImageRequestDto requestDto, IAuthorizedUser authorizedUser) {
        requestDto.setTenantId(authorizedUser.getTenantId());
        requestDto.setTenantCode(authorizedUser.getTenantCode());
        requestDto.setUserId(authorizedUser.getId());
        requestDto.setUserCode(authorizedUser.getUserCode());
        requestDto.setUserName(authorizedUser.getUsername());
    }

    /**
     * Publishes tenantId, billCode and source as the message body, with tenantCode as a header, to
     * "billTicketExceptionQueue" through a direct exchange. Nothing is returned, and nothing waits
     * for the recheck.
     */
    @Override
    public void reCheckBill(Long tenantId, String tenantCode, String billCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", source);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);
    }
}
