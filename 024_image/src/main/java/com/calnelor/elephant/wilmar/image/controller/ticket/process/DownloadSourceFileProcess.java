/*
 * Collects an electronic ticket's source files (PDF, OFD and XML) into one zip and hands it back
 * to the user as a notification link. The request thread only validates the ticket and returns at
 * once. The download, zip, upload and cleanup then run on imageThreadPool. processDownloadTask
 * writes the files into a per-user folder under downloadImagePath, zips it, and uploads the zip
 * through saveFile. The stored URL is then sent to the user, and the local folder and zip are
 * removed.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.ZipUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.DownloadSourceFileRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.FileTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

@Service
public class DownloadSourceFileProcess extends AbstractProcess<DownloadSourceFileRequest,Boolean> {

    @Autowired
    private TicketService ticketService;

    /**
     * Base directory for temporary downloads; each job uses a subfolder named by user id and file
     * name.
     */
    @Value("${image.downloadImagePath:/downloadimage/}")
    private String downloadImagePath;

    private String ZIP_SUFFIX = ".zip";

    private String FILE_NAME_PREFIX = "电票源文件下载";

    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private NotificationUtils notificationUtils;

    @Autowired
    private  OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(DownloadSourceFileRequest request) throws ValidationException {
        super.check(request);
        // The id is required because process loads the ticket by it before any other step.
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(DownloadSourceFileRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        TicketEntity entity = ticketService.selectBaseTicketById(request.getTicketId());
        if (null == entity) {
            return CommonResponse.failed("没有找到可操作的数据.");
        }
        // A ticket that is being verified is rejected rather than queued for later.
        if (CheckStatusEnum.CHECKING.getCode().equals(entity.getCheckStatus())) {
            return CommonResponse.failed("发票处于验真中，请稍后重试.");
        }
        // At least one of the three source URLs must be set; the task downloads only the ones that
        // are present.
        if (ValidatorUtil.isEmpty(entity.getPdfDownloadUrl())
                && ValidatorUtil.isEmpty(entity.getOfdDownloadUrl())
                && ValidatorUtil.isEmpty(entity.getXmlDownloadUrl())) {
            return CommonResponse.failed("没有获取到源文件.");
        }
        String fileName = FILE_NAME_PREFIX + DateHelp.getTimeShortStr(new Date());
        // For example, user 7 with the default path gets "/downloadimage/7/" followed by the file
        // name; the zip is written next to it with ".zip" appended.
        String targetFolderPath = downloadImagePath + authorizedUser.getId() + "/" + fileName;
        CompletableFuture.runAsync(() -> {
            // The captured user is put into the holder on the pool thread, so code run there can
            // read the same user as the request did.
            UserInfoHolder.put(authorizedUser);
            try {
                processDownloadTask(entity, authorizedUser, targetFolderPath, fileName);
            } catch (Exception e) {
                logger.error("电票源文件下载失败", e);
                // On failure, the partial folder and zip are removed before the user is notified.
                // Any error during that cleanup is only logged, so the notification is still sent.
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(targetFolderPath));
                    new File(targetFolderPath + ZIP_SUFFIX).delete();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                notificationUtils.sendSingleMessage(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), FILE_NAME_PREFIX, "电票源文件下载失败，失败原因：" + e.getMessage());
            }
        }, imageThreadPool);
        return CommonResponse.ok("电票源文件下载中，请稍后在消息中心查看");
    }

    private void processDownloadTask(TicketEntity entity, IAuthorizedUser authorizedUser, String targetFolderPath, String fileName) {
        Long tenantId = authorizedUser.getTenantId();
        Long userId = authorizedUser.getId();
        String contentTemplate = "<a href=\"%s\">%s</a>";

        if (ValidatorUtil.isNotEmpty(entity.getPdfDownloadUrl())) {
            // Each file is named by the current millisecond plus the type code, so the three
            // downloads share one folder.
            String pdfFileName = System.currentTimeMillis() + FileTypeEnum.PDF.getCode();
            downloadFile(entity.getPdfDownloadUrl(), targetFolderPath, pdfFileName);
        }
        if (ValidatorUtil.isNotEmpty(entity.getOfdDownloadUrl())) {
            String ofdFileName = System.currentTimeMillis() + FileTypeEnum.OFD.getCode();
            downloadFile(entity.getOfdDownloadUrl(), targetFolderPath, ofdFileName);
        }
        if (ValidatorUtil.isNotEmpty(entity.getXmlDownloadUrl())) {
            String xmlFileName = System.currentTimeMillis() + FileTypeEnum.XML.getCode();
            downloadFile(entity.getXmlDownloadUrl(), targetFolderPath, xmlFileName);
        }
        // Zipping runs even when every download failed, since downloadFile only logs errors; a
        // missing folder then makes the zip throw, which the caller reports to the user.
        ZipUtils.zip(targetFolderPath);
        // Upload or notification errors are handled here rather than in the caller. The cleanup
        // below therefore still runs after a failed upload.
        try {
            String fileKey = saveFile(authorizedUser.getTenantId(),
                    fileName + ZIP_SUFFIX,
                    FileUtils.readBytesFromFile(targetFolderPath + ZIP_SUFFIX));
            // The notification body is an HTML link whose target is the stored URL and whose text
            // is the zip name without its suffix.
            String content = String.format(contentTemplate, fileKey, fileName);
            notificationUtils.sendSingleMessage(tenantId, Arrays.asList(userId), FILE_NAME_PREFIX, content);
        } catch (Exception e) {
            logger.error("电票源文件下载失败", e);
            notificationUtils.sendSingleMessage(tenantId, Arrays.asList(userId), FILE_NAME_PREFIX, "电票源文件下载失败，失败原因：" + e.getMessage());
        }
        try {
            File targetFile = new File(targetFolderPath);
            File zipFile = new File(targetFolderPath + ZIP_SUFFIX);
            org.apache.commons.io.FileUtils.deleteDirectory(targetFile);
            zipFile.delete();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private String saveFile(Long tenantId,String fileName, byte[] bytes) {
        Map<String, Object> map = new HashMap<>();
        map.put("imageType", 100);
        map.put("fileName", fileName);
        map.put("imageBase64", bytes);
        String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, "", "", "", map);
        JSONObject json = JSONObject.parseObject(response);
        JSONArray imageArray = null;
        // The checks run left to right and stop at the first failure, so imageArray is only
        // assigned once the response is present and has code 1. A missing or empty result array is
        // treated as an upload failure.
        if (ValidatorUtil.isEmpty(json) || json.getIntValue("code") != 1 || ValidatorUtil.isEmpty(imageArray = json.getJSONArray("result"))) {
            throw new ElephantException("上传SharePoint时失败");
        }
        // Only the first returned image is used; its relative imgUrl is joined to the configured
        // prefix to form the link.
        JSONObject image = imageArray.getJSONObject(0);
        if (ValidatorUtil.isNotEmpty(image)) {
            return openapiWilmarSettings.getMkImageUrlPrefix() + image.getString("imgUrl");
        } else {
            throw new ElephantException("SharePoint返回地址为空");
        }
    }

    /**
     * Errors are logged and swallowed, so one failed file does not stop the others from being
     * downloaded.
     */
    private void downloadFile(String remoteUrl, String targetFolderPath, String fileName) {
        if (ValidatorUtil.isEmpty(remoteUrl)) {
            return;
        }
        String localPath = targetFolderPath + "/" + fileName;
        InputStream is = null;
        // Only URLs starting with "http" in any letter case, including https, are fetched; for any
        // other scheme the stream stays null.
        if (remoteUrl.toLowerCase().startsWith("http")) {
            is = HttpUtils.doGetInputStream(remoteUrl);
        }
        //获取二进制文件
        try {
            byte[] bytes = StreamUtils.copyToByteArray(is);
            File parentFile = new File(targetFolderPath);
            // The folder is created on the first successful read, so if every download fails, no
            // folder exists when zipping starts.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            FileCopyUtils.copy(bytes, new File(localPath));
        } catch (Exception e) {
            logger.error("下载失败", e);
        }
    }
}
