/*
 * Serves the raw bytes of one image as an HTTP response for the current tenant. execute runs
 * check, which only requires a non-null ID, and then process. process picks a source URL from the
 * image record and reads it either over HTTP or through FileManager. An IOException while reading
 * is logged, and the call then ends with 404 Not Found instead of throwing.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.util.RegularUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
public class GetImageStreamProcess implements Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ImageService imageService;

    @Autowired
    private FileManager fileManager;

    protected void check(Long imageId, GetImageStreamRequest request) throws ValidationException {
        if(imageId == null) {
            throw new ValidationException("主键不能为空");
        }
    }

    public ResponseEntity<byte[]> execute(Long imageId, GetImageStreamRequest request) {
        // check logic
        check(imageId, request);

        // let's start to execute
        return process(imageId, request);
    }

    protected ResponseEntity<byte[]> process(Long imageId, GetImageStreamRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);

        checkEmpty(entity, "影像不存在");

        // Source precedence: fileUrlLocal first, then fileUrlHandle when the local one is empty.
        // moreFileUrl overrides both when isMore equals YES, even if it is empty; in that case it
        // reaches the emptiness check below.
        String url = entity.getFileUrlLocal();

        if(ValidatorUtil.isEmpty(url)){
            url = entity.getFileUrlHandle();
        }

        // 客户端可选择获取 moreFileUrl 对应的影像
        if(YesOrNoEnum.YES.getCode().equals(request.getIsMore())){
            url = entity.getMoreFileUrl();
        }
        checkEmpty(url, "影像不存在");

        // http 地址直接下载，其他地址从文件系统读取
        if (url.startsWith("http")) {
            url = RegularUtils.replaceBlankSpace(url);
            // The whole body is buffered in memory before responding. try-with-resources closes
            // the stream on both success and failure, in this branch and the file branch alike.
            try(final InputStream is = HttpUtils.doGetInputStream(url)) {
                final byte[] bytes = StreamUtils.copyToByteArray(is);
                // The content type always comes from fileTypeHandle, even when the bytes were read
                // from moreFileUrl. The length is the exact size of the buffered body.
                return ResponseEntity
                        .ok()
                        .contentType(fileManager.mediaType(entity.getFileTypeHandle()))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        } else {
            try(final InputStream is = fileManager.getFile(url)) {
                final byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity
                        .ok()
                        .contentType(fileManager.mediaType(entity.getFileTypeHandle()))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        }

        return ResponseEntity.notFound().build();
    }
}
