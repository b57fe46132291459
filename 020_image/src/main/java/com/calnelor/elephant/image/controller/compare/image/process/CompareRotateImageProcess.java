/*
 * Rotates a stored image. The image's handled file is read either from an http URL or from the
 * file manager, then rotated with Thumbnailator at full scale. The result is uploaded as a new
 * file, and the image row is pointed at the new key. The previous handled URL is kept as the
 * origin URL. A rotation of exactly 360 returns success without touching the file.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.RotateImageRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareRotateImageProcess extends AbstractKeyProcess<Long, RotateImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private FileManager fileManager;

    @Override
    protected void check(Long tenantId, RotateImageRequest request) throws ValidationException {
        super.check(tenantId, request);
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, RotateImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        if(null == entity) {
            return CommonResponse.failed("未查询到该影像!");
        }
        // Only exactly 360 is short-circuited. Angles such as 0, 720 or negative values still go
        // through a full read, rotate and upload.
        if(ValidatorUtil.isNotEmpty(request.getRotate()) && Integer.valueOf(360).equals(request.getRotate()) ) {
            return CommonResponse.ok("成功", true);
        }
        if(ValidatorUtil.isEmpty(entity.getFileUrlHandle())) {
            return CommonResponse.failed("该影像地址为空!");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is=null;
            // A handle starting with "http" (which also covers https) is downloaded over HTTP. Any
            // other value is treated as a file manager key.
            if(entity.getFileUrlHandle().startsWith("http")) {
                is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
            }else{
                is =  fileManager.getFile(entity.getFileUrlHandle());
            }
            // The try-with-resources block closes whichever stream was opened, even when rotation
            // throws.
            try (InputStream source = is) {
                // scale(1) keeps the original dimensions, so apart from re-encoding the output
                // differs only by the rotation.
                Thumbnails.of(source)
                        .rotate(request.getRotate())
                        .scale(1).toOutputStream(baos);
            }
        } catch (IOException e) {
            // Any read or encode failure becomes an ElephantException. At that point nothing has
            // been uploaded or updated yet.
            throw new ElephantException("图片处理异常");
        }
        // For example, image 42 at millisecond 1000 with handled type "png" gives
        // image_42_1000.png. The timestamp keeps repeated rotations of the same image from reusing
        // a name.
        String fileName = new StringBuilder("image_").append(imageId).append("_")
                .append(System.currentTimeMillis()).append(".").append(entity.getFileTypeHandle()).toString();
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(baos.toByteArray()));
        JSONObject update = new JSONObject();
        // The column names are given as raw strings. Each rotation overwrites file_url_origin with
        // the handle it replaces, so only the handle from just before the latest rotation is kept.
        update.put("file_url_origin", entity.getFileUrlHandle());
        update.put("file_url_handle", fileKey);
        // Success depends on at least one row being updated. The uploaded file stays stored even
        // when the update fails.
        Integer updateCount = imageService.updateByParam(imageId, update);
        if(updateCount>0) {
            return CommonResponse.ok("成功", true);
        }else{
            return CommonResponse.failed("更新失败");
        }
    }
}
