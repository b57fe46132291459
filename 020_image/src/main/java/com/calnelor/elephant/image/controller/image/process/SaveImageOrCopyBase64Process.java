/*
 * Turns a base64 data URL into a stored file and applies it in one of three ways chosen by the
 * request type. Check validates the type, a bill code for MAKE_COVER, and the shape of the data
 * URL; process then resolves the target image (or, for MAKE_COVER, the bill and its existing
 * cover), re-encodes the picture at half quality and uploads it through FileManager. Last it
 * either saves an ImageCopy, swaps the image's handled file, or updates or creates the cover image
 * record; the upload happens before any record is written.
 */
package com.calnelor.elephant.image.controller.image.process;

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
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageCopy;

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
 * 保存影像拷贝（base64）: a copy of an image, the image overwritten, or the bill's cover (an
 * attachment image with reserved2 = 1) made from a base64 picture.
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

    @Override
    protected void check(Long key, SaveImageOrCopyRequest request) throws ValidationException {
        super.check(key, request);
        checkEmpty(request.getType(), "处理方式不能为空");
        if (ImageOperateTypeEnum.MAKE_COVER.getCode().equals(request.getType())) {
            checkEmpty(request.getBillCode(), "业务单号不能为空");
        }
        checkEmpty(request.getImageContent(), "影像内容不能为空");
        // The content must start with data:image/ and split on commas into exactly two parts;
        // String.split drops trailing empty strings, so a data URL with nothing after the comma
        // gives one part and is rejected, as is a payload with a second comma.
        if (!(request.getImageContent().startsWith("data:image/") && request.getImageContent().split(",").length == 2)) {
            throw new ValidationException("影像内容不是base64，无法解析");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, SaveImageOrCopyRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = null;
        // A null or non-positive key leaves entity null, which is the normal case for MAKE_COVER,
        // since that type looks up its own target below.
        if (imageId != null && imageId > 0) {
            entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        }
        if (ImageOperateTypeEnum.MAKE_COPY.getCode().equals(request.getType())
                || ImageOperateTypeEnum.COVER_ORIGIN.getCode().equals(request.getType())) {
            // Copying and overwriting both need an existing image of the user's tenant to act on.
            checkEmpty(entity, "影像不存在");
        }
        //制作封面: the bill's existing cover is replaced, else a new one goes before its first image
        BaseBillEntity baseBillEntity = null;
        boolean hasCover = false;
        if (ImageOperateTypeEnum.MAKE_COVER.getCode().equals(request.getType())) {
            baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
            checkEmpty(baseBillEntity, "单据不存在");
            // The bill's cover is its image flagged YES in reserved2; if several exist, the first
            // one returned is the one that gets updated.
            List<ImageEntity> sellerList = imageService.selectBillReservedImages(authorizedUser.getTenantId(),
                    baseBillEntity.getBillCode(), ImageReservedEnum.RESERVED2, YesOrNoEnum.YES.getCode().toString());
            entity = sellerList.size() > 0 ? sellerList.get(0) : null;
            // hasCover only says that the bill points at an image through an imageId greater than
            // zero; it decides whether a newly created cover must shift that image's order.
            hasCover = baseBillEntity.getImageId() != null && baseBillEntity.getImageId() > 0;
        }

        Matcher matcher = Pattern.compile("data:image/(\\w+);base64,").matcher(request.getImageContent());
        // The extension comes from the MIME subtype: data:image/png;base64, gives png, while a
        // subtype with non-word characters such as svg+xml does not match the pattern, so jpg is
        // used.
        String fileExt = matcher.find() ? matcher.group(1) : "jpg";
        // The name embeds the key and the current time; with a null key, as for MAKE_COVER, string
        // concatenation writes null, e.g. image_null_ followed by the millis and .png.
        String fileName = "image_" + imageId + "_" + System.currentTimeMillis() + "." + fileExt;

        //图片质量压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] imgBytes = Base64.getDecoder().decode(request.getImageContent().split(",")[1]);
            // Only the part after the comma is decoded. Thumbnailator keeps the picture at scale 1
            // and re-encodes it with output quality 0.5, and only an IOException from this step is
            // turned into an ElephantException.
            Thumbnails.of(new ByteArrayInputStream(imgBytes)).scale(1).outputQuality(0.5).toOutputStream(baos);
        } catch (IOException e) {
            throw new ElephantException("图片处理异常");
        }
        // The returned file key, not a URL built here, is what the copy, overwrite and cover
        // branches store as the file URL.
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(baos.toByteArray()));

        switch (ImageOperateTypeEnum.fromCode(request.getType())) {
            case MAKE_COPY:
                ImageCopy copy = new ImageCopy();
                // A copy keeps its link to the parent image through the key and records the
                // extension with a leading dot, e.g. .png.
                copy.setParentImageId(imageId);
                copy.setCopyName(request.getCopyName());
                copy.setFileUrl(fileKey);
                copy.setFileType("." + fileExt);
                copy.setTenantId(authorizedUser.getTenantId());
                imageCopyService.saveImageCopy(copy);
                break;
            case COVER_ORIGIN:
                ImageEntity temp = new ImageEntity();
                temp.setId(imageId);
                // Only the id and the handled file URL are set, so coverImage receives a partial
                // entity for the image being overwritten.
                temp.setFileUrlHandle(fileKey);
                imageService.coverImage(temp);
                break;
            case MAKE_COVER:
                // An existing cover has its file and handled file, and both file types, switched
                // to the new upload in one selective update.
                if (null != entity) {
                    ImageEntity update = new ImageEntity();
                    update.setId(entity.getId());
                    update.setFileUrl(fileKey);
                    update.setFileUrlHandle(fileKey);
                    update.setFileType("." + fileExt);
                    update.setFileTypeHandle("." + fileExt);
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
                    cover.setImageSource(String.valueOf(ImageSourceEnum.UPLOAD.getCode()));
                    cover.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    cover.setFileOrder("0");
                    //如果已经有封面则顺序向后顺延
                    if (hasCover) {
                        ImageEntity firstImage = imageService.selectOne(authorizedUser.getTenantId(), baseBillEntity.getImageId());
                        if (firstImage != null) {
                            ImageEntity update = new ImageEntity();
                            update.setId(firstImage.getId());
                            // fileOrder is a string, so orders are extended by appending: a first
                            // image at order 3 becomes 30 and the new cover gets 31. If that image
                            // cannot be loaded, the cover keeps order 0.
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
                    cover.setIsPublic(YesOrNoEnum.YES.getCode());
                    cover.setFileUrlLocal("-");
                    cover.setCreateUserId(authorizedUser.getId());
                    cover.setCreateUserName(authorizedUser.getUsername());
                    cover.setCreateUserCode(authorizedUser.getUserCode());
                    cover.setBillEntityCode(baseBillEntity.getBillTypeCode());
                    // reserved2 = YES is what selectBillReservedImages looks for above, so this
                    // record is the one found as the cover on the next call.
                    cover.setReserved2(YesOrNoEnum.YES.getCode().toString());
                    cover.setReserved3(YesOrNoEnum.NO.getCode().toString());
                    List<Long> ids = imageService.saveImages(Arrays.asList(cover));
                    // A save that returns no id, or a null first id, ends the request as failed;
                    // the uploaded file is not removed here.
                    if (ids.size() == 0 || ids.get(0) == null) {
                        return CommonResponse.failed("发票清单创建失败");
                    }
                }
                break;
            // Any other type still uploads the file but changes no record, and the request reports
            // success.
            default:
                break;
        }
        return CommonResponse.ok("成功", true);
    }
}
