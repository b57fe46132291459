/*
 * Validates a base64 data-URI image and stores it for one of three operations chosen by the
 * request type: a named copy of an existing image, an overwrite of an existing image's handled
 * file, or a cover image attached to a bill. check runs first and rejects content that is not of
 * the form "data:image/...,payload". process then finds the target image, either by id or, for a
 * cover, by the bill's reserved2=YES image. It re-encodes the decoded bytes at quality 0.5 and
 * uploads them through the file manager. Finally it branches on the type, and each branch saves
 * the same uploaded file key.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存影像拷贝（base64）
 *
 */
@Service
public class SaveImageOrCopyBase64Process extends AbstractKeyProcess<Long, SaveImageOrCopyRequest, Boolean> {
    @Autowired
    private ImageService imageService;
    @Autowired
    private ImageCopyService imageCopyService;
    @Autowired
    private FileManager fileManager;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Override
    protected void check(Long key, SaveImageOrCopyRequest request) throws ValidationException {
        super.check(key, request);
        checkEmpty(request.getType(), "处理方式不能为空");
        // Only the cover operation needs a bill code, because it finds the bill and its existing
        // cover by that code.
        if (ImageOperateTypeEnum.MAKE_COVER.getCode().equals(request.getType())) {
            checkEmpty(request.getBillCode(), "业务单号不能为空");
        }
        checkEmpty(request.getImageContent(), "影像内容不能为空");
        // Splitting on the comma must give exactly a header and a payload, e.g.
        // "data:image/png;base64,iVBOR..." gives two parts. Content such as
        // "data:image/png;base64," gives only one part, because split drops the trailing empty
        // string, so an empty payload is rejected here.
        if (!(request.getImageContent().startsWith("data:image/") && request.getImageContent().split(",").length == 2)) {
            throw new ValidationException("影像内容不是base64，无法解析");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, SaveImageOrCopyRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = null;
        // A null or non-positive id leaves entity null, which the next check turns into a failure
        // for the copy and overwrite operations.
        if (imageId != null && imageId > 0) {
            entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        }
        if (ImageOperateTypeEnum.MAKE_COPY.getCode().equals(request.getType())
                || ImageOperateTypeEnum.COVER_ORIGIN.getCode().equals(request.getType())) {
            checkEmpty(entity, "影像不存在");
        }
        //制作封面
        BaseBillEntity baseBillEntity = null;
        boolean hasCover = false;
        // For a cover, an existing reserved2=YES image on the bill is reused and updated in place;
        // otherwise a new cover image is created below, whatever image id was given.
        if (ImageOperateTypeEnum.MAKE_COVER.getCode().equals(request.getType())) {
            baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
            checkEmpty(baseBillEntity, "单据不存在");
            List<ImageEntity> sellerList = imageService.selectBillReservedImages(authorizedUser.getTenantId(),
                    baseBillEntity.getBillCode(), ImageReservedEnum.RESERVED2, YesOrNoEnum.YES.getCode().toString());
            entity = sellerList.size() > 0 ? sellerList.get(0) : null;
            // hasCover is used only when a new cover is created, to push the bill's current first
            // image behind it.
            if (null != baseBillEntity && baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0) {
                hasCover = true;
            }
        }

        // 处理文件，生成文件名
        Pattern pattern = Pattern.compile("data:image/(\\w+);base64,");
        // The extension is the word after "data:image/", e.g. "png" for "data:image/png;base64,".
        // A header such as "data:image/svg+xml;base64," does not match because "+" is not a word
        // character, so the extension stays "jpg".
        Matcher matcher = pattern.matcher(request.getImageContent());
        String fileExt = "jpg";
        if (matcher.find()) {
            fileExt = matcher.group(1);
        }
        // For id 42 this gives "image_42_<millis>.png". A cover request without an id gives
        // "image_null_<millis>.png", since StringBuilder appends a null Long as "null".
        String fileName = new StringBuilder("image_").append(imageId).append("_").append(System.currentTimeMillis())
                .append(".").append(fileExt).toString();

        //图片质量压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String imageContent = "";
        try {
            // The raw payload is kept in imageContent because the cover branch passes it on to
            // reSharepointUrl.
            imageContent = request.getImageContent().split(",")[1];
            // A malformed payload makes the decoder throw IllegalArgumentException, which is not
            // an IOException, so it passes through this catch unchanged.
            byte[] imgBytes = Base64.getDecoder().decode(imageContent);
            // scale(1) keeps the pixel size, and outputQuality(0.5) re-encodes the image at lower
            // quality before upload.
            Thumbnails.of(new ByteArrayInputStream(imgBytes)).scale(1).outputQuality(0.5).toOutputStream(baos);
        } catch (IOException e) {
            throw new ElephantException("图片处理异常");
        }
        // The upload happens before the switch, so the file is stored even when a later branch
        // returns a failure.
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(baos.toByteArray()));

        switch (ImageOperateTypeEnum.fromCode(request.getType())) {
            case MAKE_COPY:
                //拷贝
                ImageCopyEntity copy = new ImageCopyEntity();
                copy.setParentImageId(imageId);
                copy.setCopyName(request.getCopyName());
                copy.setFileUrl(fileKey);
                // File types are stored with a leading dot, e.g. ".png".
                copy.setFileType("." + fileExt);
                imageCopyService.saveImageCopy(copy);
                break;
            case COVER_ORIGIN:
                //覆盖原图
                ImageEntity temp = new ImageEntity();
                temp.setId(imageId);
                // The check at the top guarantees entity is non-null here. Its current handled
                // file becomes the origin, and the new upload becomes the handled file.
                temp.setFileUrlOrigin(entity.getFileUrlHandle());
                temp.setFileUrlHandle(fileKey);
                imageService.coverImage(temp);
                break;
            case MAKE_COVER:
                if (null != entity) {
                    ImageEntity update = new ImageEntity();
                    update.setId(entity.getId());
                    update.setFileUrl(fileKey);
                    update.setFileUrlHandle(fileKey);
                    update.setFileType("." + fileExt);
                    update.setFileTypeHandle("." + fileExt);

                    // The local URL comes from this call. On a non-OK response the method returns
                    // before updateImageSelective, so the existing cover row is left unchanged.
                    CommonResponse<String> response = billImageTicketService.reSharepointUrl(entity, fileExt,
                            authorizedUser.getTenantId(), baseBillEntity.getBillCode(), imageContent);
                    if (CommonResponse.OK.equals(response.getCode())) {
                        update.setFileUrlLocal(response.getResult());
                    } else {
                        return CommonResponse.failed(response.getMessage());
                    }
                    imageService.updateImageSelective(update);
                } else {
                    ImageEntity cover = new ImageEntity();
                    cover.setTenantId(authorizedUser.getTenantId());
                    cover.setBatchNo(Long.toString(System.currentTimeMillis()));
                    cover.setBillCode(request.getBillCode());
                    cover.setFileUrl(fileKey);
                    cover.setFileUrlHandle(fileKey);
                    cover.setFileType("." + fileExt);
                    cover.setFileTypeHandle("." + fileExt);
                    cover.setImageSource(ImageSourceEnum.UPLOAD.getCode());
                    cover.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    // Order "0" is used when the bill has no first image to shift.
                    cover.setFileOrder("0");
                    //如果已经有封面则顺序向后顺延
                    if (hasCover) {
                        ImageEntity firstImage = imageService.selectOne(authorizedUser.getTenantId(), baseBillEntity.getImageId());
                        if (firstImage != null) {
                            ImageEntity update = new ImageEntity();
                            update.setId(firstImage.getId());
                            // Orders are strings, so a first image with order "0" becomes "00" and
                            // the new cover gets "01".
                            update.setFileOrder(firstImage.getFileOrder() + "0");
                            imageService.updateImageSelective(update);
                            cover.setFileOrder(firstImage.getFileOrder() + "1");
                        }
                    }
                    cover.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                    cover.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                    cover.setStatus(ImageStatusEnum.NORMAL.getCode());
                    cover.setIsManualUnhook(YesOrNoEnum.NO.getCode());
                    cover.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
                    cover.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
                    cover.setIsPublic(IsPublicEnum.SCAN_COLLECT.getCode());
                    cover.setFileUrlLocal("-");
                    cover.setCreateUserCode(authorizedUser.getUserCode());
                    cover.setBillEntityCode(baseBillEntity.getBillTypeCode());
                    // reserved2=YES marks the row as the bill's cover, which the reserved-image
                    // lookup above finds on the next cover request, so that request updates this
                    // row in place.
                    cover.setReserved2(YesOrNoEnum.YES.getCode().toString());
                    cover.setReserved3(YesOrNoEnum.NO.getCode().toString());

                    List<Long> ids = imageService.saveImages(Arrays.asList(cover));
                    // An empty id list from saveImages means the cover row was not created.
                    if (ids.size() == 0) {
                        return CommonResponse.failed("发票清单创建失败");
                    }
                }
                break;
            default:
                break;
        }
        // Every branch that does not return early, including the default branch, reports success.
        return CommonResponse.ok("成功", true);
    }
}
