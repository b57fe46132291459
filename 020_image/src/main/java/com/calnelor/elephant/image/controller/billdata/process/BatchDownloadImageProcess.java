/*
 * Packs the images of several bills into one zip and delivers it to the user as a notification
 * link, without making the request wait. process checks the user and the image-count limit
 * synchronously. It then submits a task to imageThreadPool, which restores the user's tenant and
 * identity into ContextService, builds the zip in memory, uploads it, and sends a message with an
 * HTML link to the file. Because the request returns at once, failures only show up in the log.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.image.client.model.BatchDownloadImageRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.facade.application.push.download.DownloadFacade;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** zip格式影像批量下载 **/
@Service
@Slf4j
public class BatchDownloadImageProcess extends AbstractProcess<BatchDownloadImageRequest, Integer> {

    /**
     * Used only for the synchronous count of images behind the requested bill codes.
     */
    private final ImageService imageService;

    /**
     * Stores the finished zip and turns the returned file key into a URL.
     */
    private final FileService fileService;

    /**
     * Writes the images of the given bills into the supplied stream as a zip.
     */
    private final DownloadFacade downloadFacade;

    /**
     * Delivers the download link to the requesting user.
     */
    private final NotificationUtils notificationUtils;

    /**
     * Runs the download task so the zip is built off the request thread.
     */
    private final ExecutorService imageThreadPool;

    /**
     * Holds per-thread tenant and user values. The async task fills it on the pool thread and
     * clears it when done.
     */
    private final ContextService contextService;

    /**
     * Upper limit on images per request, 1000 unless configured. The comparison is strict, so
     * exactly 1000 images is still allowed.
     */
    @Value("${image.maxDownloadCount:1000}")
    private Integer maxDownloadCount;

    private static final String ZIP_SUFFIX = ".zip";

    /**
     * Only requires a non-empty list of bill codes. The size limit is enforced in process, once
     * the images have been counted.
     */
    @Override
    protected void check(BatchDownloadImageRequest request) throws ValidationException {
        checkEmpty(request.getBillCodes(), "单据号不能为空");
    }

    /**
     * The Integer result type carries no data. The response holds only a message telling the user
     * to watch the message center.
     */
    @Override
    protected CommonResponse<Integer> process(BatchDownloadImageRequest request) throws RuntimeException {
        // 从context中获取租户信息
        IAuthorizedUser user = UserInfoHolder.get();
        // The tenant id is needed both for the count and for the async task, so a missing user is
        // rejected up front.
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // 下载数量控制
        Integer count = imageService.countImage(user.getTenantId(), request.getBillCodes());
        // With the default limit, 1001 images across all requested bills is rejected with both
        // numbers in the message, and nothing is started.
        if (count > maxDownloadCount) {
            String msg = String.format("当前勾选影像%s张已超下载上限，不可操作（注下载上限为%s张）", count, maxDownloadCount);
            throw new ElephantException(msg);
        }

        // 转换成DTO，用于传参
        UserDto userDto = JSON.parseObject(JSON.toJSONString(user), UserDto.class);

        // 多线程下载
        CompletableFuture.runAsync(() -> {

            // These values are set inside the task so that the facade and file services running on
            // the pool thread see the requesting tenant and user. They come from the UserDto
            // snapshot taken on the request thread before submission.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, StringHelp.safeToString(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUserName());

            // Any exception is caught here, so the future never completes exceptionally. The user
            // gets no message when the download fails.
            try {
                // 文件名称
                String fileName = "影像下载" + DateHelp.getTimeShortStr(new Date()) + ZIP_SUFFIX;
                // zip字节流输出
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole zip is held in memory and then copied again by toByteArray, so memory
                // use grows with the total image size, which the count limit bounds only
                // indirectly.
                downloadFacade.downloadZIPImagesByBillCode(userDto, request.getBillCodes(), baos);
                // zip文件上传
                Long fileKey = fileService.uploadFile(userDto.getTenantId(), userDto.getId(), fileName,
                        new ByteArrayInputStream(baos.toByteArray()), 7);
                // The URL is built for the same tenant, user and key that the upload returned.
                String fileUrl = fileService.getFileUrl(userDto.getTenantId(), userDto.getId(), fileKey);
                // http路径+文件名称，形成超文本链接
                String contentTemplate = "<a href=\"%s\">%s</a>";
                // For example, a URL u and the name n become <a href="u">n</a>, which the message
                // center shows as a link.
                String content = String.format(contentTemplate, fileUrl, fileName);
                // 消息通知
                notificationUtils.sendSingleMessage(userDto.getTenantId(), Arrays.asList(userDto.getId()), "影像下载",
                        content);
            } catch (Exception e) {
                // Failures are only logged. The finally block still clears the context.
                log.error("下载异常", e);
            } finally {
                // Clears the values this task set, so the pooled thread does not carry this user's
                // tenant into the next task it runs.
                contextService.clear();
            }

        }, imageThreadPool);

        // Returned as soon as the task is submitted, usually before the zip exists.
        return CommonResponse.ok("下载中，请到消息中心查看最终的下载文件");
    }

    /**
     * Constructor injection of the final collaborators. maxDownloadCount is injected into its
     * field separately.
     */
    public BatchDownloadImageProcess(ImageService imageService, FileService fileService,
            DownloadFacade downloadFacade, NotificationUtils notificationUtils, ExecutorService imageThreadPool,
            ContextService contextService) {
        this.imageService = imageService;
        this.fileService = fileService;
        this.downloadFacade = downloadFacade;
        this.notificationUtils = notificationUtils;
        this.imageThreadPool = imageThreadPool;
        this.contextService = contextService;
    }
}
