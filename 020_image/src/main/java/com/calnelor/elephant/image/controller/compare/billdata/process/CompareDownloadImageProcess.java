/*
 * Builds a downloadable archive of every image attached to a bill for the current user. The
 * request is answered at once, and the real work runs on a thread pool. That background task loads
 * the bill's images for the user's tenant and downloads each one with a watermark into a per-user,
 * per-batch folder. It then zips that folder, uploads the archive, and sends the user a message
 * linking to it. Finally it removes the local folder and archive.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.image.client.model.DownloadImageRequest;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.facade.application.collect.image.WaterMarkFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.ZipUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CompareDownloadImageProcess extends AbstractProcess<DownloadImageRequest, Integer> {
    @Autowired
    private CompareImageService imageService;
    @Autowired
    private FileService fileService;
    @Autowired
    private NotificationUtils notificationUtils;

    /**
     * Root for working folders, joined to the user id with no separator added, so the value needs
     * a trailing slash. For example, root /downloadimage/, user 7 and batch B1 plus a timestamp
     * give /downloadimage/7/B1 plus that timestamp.
     */
    @Value("${image.downloadImagePath:/downloadimage/}")
    private String downloadImagePath;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String ZIP_SUFFIX = ".zip";

    @Autowired
    private WaterMarkFacade waterMarkFacade;

    @Autowired
    private ExecutorService imageThreadPool;

    @Override
    protected void check(DownloadImageRequest request) throws ValidationException {
        checkEmpty(request.getBillCode(), "单据号不能为空");
    }

    @Override
    protected CommonResponse<Integer> process(DownloadImageRequest request) throws RuntimeException {
        // The user is captured on the request thread and passed into the task, so the task uses
        // the requesting user whichever pool thread runs it.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The future is never awaited, so the response goes back before any file exists, and task
        // failures never reach the caller.
        CompletableFuture.runAsync(() -> processDownloadTask(request, authorizedUser), imageThreadPool);
        return CommonResponse.ok("下载中，请到消息中心查看最终的下载文件");
    }

    public void processDownloadTask(DownloadImageRequest request, IAuthorizedUser user){
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(user.getTenantId(), request.getBillCode());
        // Appending the current time lets repeated downloads of the same bill use separate folders
        // and archive names, as long as the time strings differ.
        String batchId = request.getBillCode() + DateHelp.getTimeShortStr(new Date());
        String srcFilePath = downloadImagePath + user.getId() + "/" + batchId;

        for(int i= 0; i < imageEntityList.size(); i++) {
            ImageEntity imageEntity = imageEntityList.get(i);
            // Files are named by their 1-based position followed by the entity's file type handle,
            // so the third image goes to srcFilePath/3 plus that handle.
            String localPath = srcFilePath + "/" + (i + 1) + imageEntity.getFileTypeHandle();
            String remoteUrl = getRemoteUrl(user.getTenantId(), user.getId(), imageEntity.getFileUrlHandle());
            WatermarkConfig waterMarkConfig = waterMarkFacade.getWaterMark(user, imageEntity);
            waterMarkFacade.imageDownloadAndAddWaterMark(waterMarkConfig, remoteUrl, localPath);
        }
        try {
            // The lines below expect the archive at the folder path plus .zip.
            ZipUtils.zip(srcFilePath);
            File srcFile = new File(srcFilePath);
            File zipFile = new File(srcFilePath + ZIP_SUFFIX);
            InputStream input = new FileInputStream(zipFile);
            // The key returned here is what the message link uses to fetch the archive.
            Long fileKey = fileService.uploadFile(user.getTenantId(), user.getId(), srcFilePath + ZIP_SUFFIX, input);
            String fileName = batchId+".zip";
            final String contentTemplate = "<a href=\"/api/image-saas/v1/common/download?fileName=%s&key=%s\">%s</a>";
            String content =String.format(contentTemplate, fileName, fileKey, fileName);
            notificationUtils.sendSingleMessage(user.getTenantId(), Arrays.asList(user.getId()), "影像下载", content);
            // 删除文件、清空目录
            FileUtils.deleteDirectory(srcFile);
            // Cleanup runs only after the upload and the message have both succeeded.
            zipFile.delete();
        } catch (Exception e) {
            // Any failure in zipping, uploading, messaging or cleanup is only logged, and the user
            // gets no message.
            logger.error("影像下载失败", e);
        }
    }

    public String getRemoteUrl(Long tenantId, Long userId, String url){
        // Values starting with http are treated as complete URLs and returned unchanged.
        if(url.startsWith("http")){
            return url;
        } else {
            // Any other value must parse as a numeric file key, or Long.valueOf throws. The
            // resolved URL has //public collapsed to /public, so host//public/a.jpg becomes
            // host/public/a.jpg.
            return fileService.getFileUrl(tenantId, userId, Long.valueOf(url)).replaceAll("//public", "/public");
        }
    }
}
