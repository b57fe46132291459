/*
 * Saves a cut-out part of an existing image as a new image record. The base64 data URL from the
 * client is decoded, re-encoded and uploaded as a file. A copy of the cut image's record is then
 * created that points at the new file, sits right after the original in file order, and is marked
 * for recognition again. The original is first looked up in the user's tenant, and its own file
 * order is changed before the copy is created.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像裁剪：裁剪出的图片（base64）存为新影像，排在被裁剪影像之后，重新识别
 */
@Service
public class CutImageProcess extends AbstractProcess<CutImageRequest, Long> {

    /**
     * Matches the data URL prefix and captures the image subtype: data:image/png;base64, gives
     * png, which becomes the extension .png.
     */
    public static final Pattern IMAGE_TYPE = Pattern.compile("data:image/(\\w+);base64,");

    @Autowired
    private BaseFacade baseFacade;

    @Autowired
    private FileService fileService;

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(CutImageRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getImageStream(), "影像流不能为空");
        this.checkEmpty(request.getCutImageId(), "被切割影像不能为空");
        // find accepts the prefix anywhere in the string, so only its presence is checked here,
        // not the payload.
        if (!IMAGE_TYPE.matcher(request.getImageStream()).find()) {
            throw new ValidationException("影像流不是base64，无法解析");
        }
    }

    @Override
    protected CommonResponse<Long> process(CutImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The image is fetched in the user's tenant to confirm it exists there; the raw field map
        // read next by id is what gets copied.
        ImageEntity cutImage = imageService.selectOne(user.getTenantId(), request.getCutImageId());
        this.checkEmpty(cutImage, "被切割影像不存在");
        Map<String, Object> image = baseFacade.findOne(EntityMeta.Image.code(), request.getCutImageId());
        Matcher matcher = IMAGE_TYPE.matcher(request.getImageStream());
        // Because check already found the prefix, the find below succeeds and the captured subtype
        // is used; the JPG code is only the default.
        String fileExt = FileTypeEnum.JPG.getCode();
        if (matcher.find()) {
            fileExt = "." + matcher.group(1);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The payload is taken as the text after the first comma, which in a data URL is the
            // base64 part.
            byte[] imgBytes = Base64.getDecoder().decode(request.getImageStream().split(",")[1]);
            // scale(1.0) keeps the original dimensions, and outputQuality(0.5) re-encodes the
            // image at half quality.
            Thumbnails.of(new InputStream[]{new ByteArrayInputStream(imgBytes)})
                    .scale(1.0)
                    .outputQuality(0.5)
                    .toOutputStream(baos);
        } catch (IOException e) {
            // A read or encode failure is rethrown as ElephantException, and the cause is not
            // attached.
            throw new ElephantException("图片处理异常");
        }
        // The file name has the form image_<user id>_<current millis><ext>.
        String fileName = "image_" + user.getId() + "_" + System.currentTimeMillis() + fileExt;
        // The file is stored under the user's tenant and id, and the returned key is turned into
        // the URL put on the new record.
        Long fileKey = fileService.uploadFile(user.getTenantId(), user.getId(), fileName, new ByteArrayInputStream(baos.toByteArray()));
        String url = fileService.getFileUrl(user.getTenantId(), user.getId(), fileKey);
        // The cut image keeps its place by turning its order "3" into "30"; the new piece is "31".
        String fileOrder = (String) image.get(EntityMeta.Image.FILE_ORDER.code());
        Map<String, Object> update = new HashMap<>(1);
        // Cutting the new piece again works the same way: 31 becomes 310 and its new piece becomes
        // 311.
        update.put(EntityMeta.Image.FILE_ORDER.code(), fileOrder + "0");
        baseFacade.updateById(EntityMeta.Image.code(), request.getCutImageId(), update);
        // Removing the id makes create insert a new record, and the copy carries no IMAGE_TYPE
        // from the original.
        image.remove(EntityMeta.Image.ID.code());
        image.remove(EntityMeta.Image.IMAGE_TYPE.code());
        image.put(EntityMeta.Image.FILE_ORDER.code(), fileOrder + "1");
        // Exception status, warning text and exception text are reset so the copy does not inherit
        // the original's problems; the other fields stay as copied.
        image.put(EntityMeta.Image.EXCEPTION_STATUS.code(), ExceptionStatus._0.getCode());
        image.put(EntityMeta.Image.WARNING_INFO.code(), "");
        image.put(EntityMeta.Image.EXCEPTION_INFO.code(), "");
        image.put(EntityMeta.Image.FILE_URL_HANDLE.code(), url);
        image.put(EntityMeta.Image.FILE_TYPE_HANDLE.code(), fileExt);
        // The copy is flagged as needing OCR, its recognition status is reset, and it gets a new
        // batch number from the current time.
        image.put("require_ocr_flag", RequireOcrFlagEnum.NEED.getCode());
        image.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._0.getCode());
        image.put(EntityMeta.Image.BATCH_NO.code(), System.currentTimeMillis());
        // The id of the new record is returned as the result.
        Long imageId = baseFacade.create(EntityMeta.Image.code(), image);
        return CommonResponse.ok("成功", imageId);
    }
}
