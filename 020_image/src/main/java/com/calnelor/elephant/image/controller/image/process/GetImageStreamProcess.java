/*
 * Serves an image's file bytes to the current tenant user. execute rejects a null id, then process
 * looks up the image under the user's tenant and picks a URL. It prefers the local URL, falls back
 * to the handled URL, and uses the "more" URL when the request asks for it. The whole file is read
 * into memory and returned with a media type taken from the stored file type; a read failure is
 * logged and answered with 404.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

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
    private FileService fileService;


    /**
     * Only the id is checked; the request object is not inspected here.
     */
    protected void check(Long imageId, GetImageStreamRequest request) throws ValidationException {
        if (imageId == null) {
            throw new ValidationException("主键不能为空");
        }
    }

    public ResponseEntity<byte[]> execute(Long imageId, GetImageStreamRequest request) {
        check(imageId, request);
        return process(imageId, request);
    }

    protected ResponseEntity<byte[]> process(Long imageId, GetImageStreamRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // With no logged-in user the entity stays null, so checkEmpty rejects it just as it would
        // an unknown id.
        ImageEntity entity = user == null ? null : imageService.selectOne(user.getTenantId(), imageId);
        checkEmpty(entity, "影像不存在");
        String url = entity.getFileUrlLocal();
        if (ValidatorUtil.isEmpty(url)) {
            url = entity.getFileUrlHandle();
        }
        // When isMore equals the YES code, the more-file URL replaces the earlier choice even if
        // it is empty; the check below then rejects it.
        if (YesOrNoEnum.YES.getCode().equals(request.getIsMore())) {
            url = entity.getMoreFileUrl();
        }
        checkEmpty(url, "影像不存在");
        // Both "http" and "https" addresses match this prefix and are fetched remotely; any other
        // value is read through the file service.
        if (url.startsWith("http")) {
            try (InputStream is = HttpUtils.doGetInputStream(url)) {
                byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity.ok().contentType(fileService.mediaType(entity.getFileTypeHandle())).contentLength(bytes.length).body(bytes);
            } catch (Exception e) {
                logger.error("下载失败", e);
            }
        } else {
            // The user is non-null here, because a null user would already have failed the entity
            // check.
            try (InputStream is = fileService.getFileInputStream(user.getTenantId(), user.getId(), url)) {
                byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity.ok().contentType(fileService.mediaType(entity.getFileTypeHandle())).contentLength(bytes.length).body(bytes);
            } catch (Exception e) {
                logger.error("下载失败", e);
            }
        }
        // Reached only when reading either source threw.
        return ResponseEntity.notFound().build();
    }
}
