/*
 * Serves a download of the stored file behind one image record, as an attachment, for the current
 * user's tenant. execute validates the request, then process looks up the image entity by tenant
 * and id, then its file record, and builds a per-user, per-image working directory under the
 * configured download path. PDF files are first handed to the watermark facade with a path in that
 * directory; anything with no local copy is streamed from the file's remote URL. The working
 * directory is deleted after each read attempt, and an exception thrown while reading yields a 404
 * response.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DownloadImageFileRequest;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.image.WaterMarkFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.validation.ValidationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
public class CompareDownloadImageFileProcess implements Validator {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private WaterMarkFacade waterMarkFacade;

    @Autowired
    private ImageFileService imageFileService;

    /**
     * The value is concatenated directly with the user id, so it needs a trailing separator.
     */
    @Value("${image.downloadImagePath:/downloadimage/}")
    private String downloadImagePath;

    /**
     * Only the image id is checked; a null request would fail with a NullPointerException rather
     * than a ValidationException.
     */
    protected void check(DownloadImageFileRequest request) throws ValidationException {
        if (ValidatorUtil.isEmpty(request.getImageId())) {
            throw new ValidationException("影像ID不能为空");
        }
    }

    public ResponseEntity<byte[]> execute(DownloadImageFileRequest request) {
        this.check(request);
        return this.process(request);
    }

    /**
     * Missing user, image or file records throw ValidationException to the caller, unlike failures
     * during the read, which become a 404.
     */
    protected ResponseEntity<byte[]> process(DownloadImageFileRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The lookup is scoped by tenant, so an id belonging to another tenant returns null and is
        // rejected here.
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if (null == imageEntity) {
            throw new ValidationException("影像数据为空，请检查.");
        }

        if (ValidatorUtil.isEmpty(imageEntity.getFileId())) {
            throw new ValidationException("影像对应文件数据不存在，无法下载.");
        }

        ImageFile imageFile = imageFileService.selectOne(imageEntity.getFileId());
        if (null == imageFile) {
            throw new ValidationException("影像对应文件数据不存在，无法下载.");
        }

        // Example: path "/downloadimage/", user 7, image 42 gives "/downloadimage/7/42", and a
        // file named "report" with suffix ".pdf" gives "/downloadimage/7/42/report.pdf".
        String srcFilePath = downloadImagePath + authorizedUser.getId() + "/" + imageEntity.getId();
        String localPath = srcFilePath + "/" + imageFile.getFileName() + imageFile.getFileSuffix();

        // pdf 影像下载到本地并加水印
        if (ValidatorUtil.isNotEmpty(imageFile.getFileSuffix()) && imageFile.getFileSuffix().toLowerCase().contains("pdf")) {
            // The suffix test is a case-insensitive substring match, so ".PDF" qualifies;
            // localPath is passed as the target, and the existence check below reads whatever file
            // appears there.
            WatermarkConfig waterMarkConfig = waterMarkFacade.getWaterMark(authorizedUser, null);
            waterMarkFacade.imageFileDownloadAndAddWaterMark(waterMarkConfig, imageFile.getFileUrl(), localPath);
        }

        InputStream input = null;
        try {
            // When no local copy exists, as for every non-PDF, the bytes come from the remote URL
            // instead.
            File srcFile = new File(localPath);
            if (srcFile.exists()) {
                // 文件存在
                input = new FileInputStream(srcFile);
            } else {
                String remoteUrl = imageFile.getFileUrl();
                if( StringUtils.isNotBlank(remoteUrl) ){
                    remoteUrl = remoteUrl.replaceAll("//public", "/public");
                }
                input = HttpUtils.doGetInputStream(remoteUrl);
            }
            if (null == input) {
                throw new ValidationException("下载源文件失败：文件为空");
            }
            // The whole file is buffered in memory to set Content-Length.
            byte[] bytes = StreamUtils.copyToByteArray(input);
            // URLEncoder uses form encoding, so spaces in the name become "+".
            String encodedName = URLEncoder.encode(imageFile.getFileName() + imageFile.getFileSuffix(), "UTF-8");
            return ResponseEntity
                    .ok()
                    .header("Content-Disposition", "attachment;fileName=" + encodedName).contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(bytes.length)
                    .body(bytes);
        }catch (Exception e) {
            // The exception is logged and swallowed; control falls through to the 404 after
            // cleanup.
            logger.error("下载源文件失败", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                // Runs even on success, since the bytes are already copied into memory before the
                // response is returned.
                FileUtils.deleteDirectory(new File(srcFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the try block threw.
        return ResponseEntity.notFound().build();
    }
}
