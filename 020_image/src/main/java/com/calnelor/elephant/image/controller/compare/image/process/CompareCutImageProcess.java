/*
 * Stores a cropped piece of an existing compare image as a new image record placed right after it.
 * The check step requires a base64 data URL and the id of the image being cut. Processing loads
 * that image for the current tenant, re-encodes the decoded bytes with Thumbnailator, then uploads
 * them through FileService and gets their URL. It then appends "0" to the source record's file
 * order. Finally it copies the source record's fields with "1" appended to the order and with
 * recognition fields reset, creates the copy through BaseFacade, and returns the new id.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.ExceptionStatus;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * compare影像裁剪逻辑
 */
@Service
public class CompareCutImageProcess extends AbstractProcess<CutImageRequest, Long> {

    private static final Logger log = LoggerFactory.getLogger(CompareCutImageProcess.class);
    /**
     * Matches a data URL header such as "data:image/png;base64," and captures the subtype, here
     * "png"; because find() is used, the header may sit anywhere in the string.
     */
    public static final Pattern IMAGE_TYPE = Pattern.compile("data:image/(\\w+);base64,");
    private final BaseFacade baseFacade;
    private final FileService fileService;

    /**
     * Field-injected, unlike the two final collaborators that the constructor sets.
     */
    @Autowired
    private CompareImageService compareImageService;

    @Override
    protected void check(CutImageRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getImageStream(), "影像流不能为空");
        this.checkEmpty(request.getCutImageId(), "被切割影像不能为空");
        // Rejects a stream that has no data URL header, such as plain base64 text with no
        // "data:image/...;base64," prefix.
        if (!IMAGE_TYPE.matcher(request.getImageStream()).find()) {
            throw new ValidationException("影像流不是base64，无法解析");
        }
    }

    @Override
    protected CommonResponse<Long> process(CutImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The tenant id scopes the lookup of the image that is being cut.
        ImageEntity cutImage = compareImageService.selectOne(user.getTenantId(), request.getCutImageId());
        this.checkEmpty(cutImage, "被切割影像不存在");
        // The raw field map of the same record is what gets copied into the new record below, so
        // every column not overwritten there carries over to the copy.
        Map<String, Object> image = baseFacade.findOne(EntityMeta.CompareImage.code(), request.getCutImageId());
        Matcher matcher = IMAGE_TYPE.matcher(request.getImageStream());
        // Falls back to the JPG code only when no header is found; otherwise
        // "data:image/png;base64,..." yields ".png".
        String fileExt = FileTypeEnum.JPG.getCode();
        if (matcher.find()) {
            fileExt = "." + matcher.group(1);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Base64 text contains no commas, so the second comma-separated part is the whole
            // payload after the header.
            String imageContent = request.getImageStream().split(",")[1];
            byte[] imgBytes = java.util.Base64.getDecoder().decode(imageContent);
            // scale(1.0) keeps the pixel size and outputQuality(0.5) sets the encoder quality to
            // half, so only the compression changes; a read or write failure becomes
            // ElephantException with a fixed message.
            Thumbnails.of(new InputStream[]{new ByteArrayInputStream(imgBytes)})
                    .scale(1.0)
                    .outputQuality(0.5)
                    .toOutputStream(baos);
        } catch (IOException e) {
            throw new ElephantException("图片处理异常");
        }
        // Names the upload after the user id and the current millis, e.g. user 7 at 1000 ms with
        // ".png" gives "image_7_1000.png".
        String fileName = new StringBuilder("image_")
                .append(user.getId())
                .append("_")
                .append(System.currentTimeMillis())
                .append(fileExt)
                .toString();
        // The returned file key is resolved to a URL, which becomes the new record's handled file
        // URL.
        Long fileKey = fileService.uploadFile(user.getTenantId(), user.getId(), fileName, new ByteArrayInputStream(baos.toByteArray()));
        String url = fileService.getFileUrl(user.getTenantId(), user.getId(), fileKey);

        // Splitting the order keeps the pair adjacent: source order "3" becomes "30" and the cut
        // piece gets "31", so the piece follows the original wherever orders are compared as
        // strings.
        String fileOrder = (String) image.get(EntityMeta.CompareImage.FILE_ORDER.code());
        Map<String, Object> update = new HashMap<>(1);
        update.put(EntityMeta.CompareImage.FILE_ORDER.code(), fileOrder + "0");
        baseFacade.updateById(EntityMeta.CompareImage.code(), request.getCutImageId(), update);

        // Removing the id makes create assign a new one instead of reusing the source's id; the
        // image type is dropped so the copy does not inherit it.
        image.remove(EntityMeta.CompareImage.ID.code());
        image.remove(EntityMeta.CompareImage.IMAGE_TYPE.code());
        image.put(EntityMeta.CompareImage.FILE_ORDER.code(), fileOrder + "1");
        // The copy starts with cleared exception and warning state and points its handled URL and
        // type at the cropped file. It is also flagged as needing OCR and gets recognition status
        // 0 and a fresh batch number from the current millis.
        image.put(EntityMeta.Image.EXCEPTION_STATUS.code(), ExceptionStatus._0.getCode());
        image.put(EntityMeta.Image.WARNING_INFO.code(), "");
        image.put(EntityMeta.Image.EXCEPTION_INFO.code(), "");
        image.put(EntityMeta.CompareImage.FILE_URL_HANDLE.code(), url);
        image.put(EntityMeta.CompareImage.FILE_TYPE_HANDLE.code(), fileExt);
        image.put(EntityMeta.CompareImage.REQUIRE_OCR_FLAG.code(), RequireOcrFlagEnum.NEED.getCode());
        image.put(EntityMeta.CompareImage.REC_STATUS.code(), RecStatus._0.getCode());
        image.put(EntityMeta.CompareImage.BATCH_NO.code(), System.currentTimeMillis());

        Long imageId = baseFacade.create(EntityMeta.CompareImage.code(), image);
        return CommonResponse.ok("成功", imageId);
    }

    /**
     * Spring injects the facade and the file service here, and both stay final.
     */
    public CompareCutImageProcess(BaseFacade baseFacade, FileService fileService) {
        this.baseFacade = baseFacade;
        this.fileService = fileService;
    }
}
