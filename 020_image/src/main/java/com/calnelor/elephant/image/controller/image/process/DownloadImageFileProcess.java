/*
 * Sends one stored image file back to the HTTP caller as an octet-stream attachment. execute
 * checks that an image ID is present, then process checks in turn the current user, the tenant's
 * image record, its file ID and the file record, and throws a ValidationException at the first one
 * that is missing. Only after all checks pass does the download facade write the content into an
 * in-memory buffer, whose bytes become both the response body and its Content-Length.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DownloadImageFileRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.push.download.DownloadFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * 影像下载类
 */
@Service
public class DownloadImageFileProcess implements Validator {
    /**
     * Used only to log a failure to URL-encode the download file name.
     */
    private final static Logger log = LoggerFactory.getLogger(DownloadImageFileProcess.class);

    private final ImageService imageService;
    private final ImageFileService imageFileService;
    private final DownloadFacade downloadFacade;

    /**
     * Runs from execute before process, so an empty image ID stops the request before any lookup.
     */
    protected void check(DownloadImageFileRequest request) throws ValidationException {
        checkEmpty(request.getImageId(), "影像ID不能为空");
    }

    /**
     * Public entry point; callers should use this rather than process so the image ID check is not
     * skipped.
     */
    public ResponseEntity<byte[]> execute(DownloadImageFileRequest request) {
        check(request);
        return this.process(request);
    }

    protected ResponseEntity<byte[]> process(DownloadImageFileRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser= UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if (null == imageEntity) {
            throw new ValidationException("影像数据为空，请检查.");
        }

        //判断文件ID是否存在
        if (ValidatorUtil.isEmpty(imageEntity.getFileId())) {
            throw new ValidationException("影像对应文件数据不存在，无法下载.");
        }

        //根据文件ID拿到文件数据
        ImageFile imageFile = imageFileService.selectOne(imageEntity.getFileId());
        if (null == imageFile) {
            throw new ValidationException("影像对应文件数据不存在，无法下载.");
        }

        // The user read here is the one handed to the download facade.
        IAuthorizedUser user = UserInfoHolder.get();
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The whole file is held in memory before the response is built, which is what allows an
        // exact Content-Length header.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        downloadFacade.downloadImageFile(user, request.getImageId(), baos);
        byte[] bytes = baos.toByteArray();

        // The attachment name wins when present, otherwise the stored file name is used; the
        // suffix is appended directly with no separator added, so a name "invoice" and a suffix
        // ".pdf" give "invoice.pdf".
        String name = ValidatorUtil.isEmpty(imageFile.getAttachmentName()) ? imageFile.getFileName() : imageFile.getAttachmentName();

        // Holds the unencoded name, so the header still gets a name if encoding throws below.
        String encodedName = name + imageFile.getFileSuffix();
        try {
            // URL encoding keeps non-ASCII characters out of the raw header value; URLEncoder also
            // turns spaces into '+'.
            encodedName = URLEncoder.encode(name + imageFile.getFileSuffix(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("文件名处理失败", e);
        }

        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, new String[]{"attachment;fileName=" + encodedName})
            .contentType(MediaType.APPLICATION_OCTET_STREAM).contentLength(bytes.length).body(bytes);
    }

    /**
     * Constructor injection; all three services are required and stay fixed for the bean's life.
     */
    public DownloadImageFileProcess(ImageService imageService, ImageFileService imageFileService, DownloadFacade downloadFacade) {
        this.imageService = imageService;
        this.imageFileService = imageFileService;
        this.downloadFacade = downloadFacade;
    }

}
