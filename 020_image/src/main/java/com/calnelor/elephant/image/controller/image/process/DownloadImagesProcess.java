/*
 * Starts an asynchronous ZIP download of images chosen by image IDs, by a list of bill codes or by
 * a single bill code, and tells the user that the result will arrive as a message. On the request
 * thread it checks that at least one selector is set, counts the matching images and rejects
 * counts above the configured limit. It then hands the work to the image thread pool and returns
 * at once. The background task rebuilds the user's context, writes the ZIP into memory, uploads it
 * and sends the user a notification linking to the uploaded file. The same selector order applies
 * to both the counting step and the zipping step.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DownloadImageRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.facade.application.push.download.DownloadFacade;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 影像下载类
 */
@Service
public class DownloadImagesProcess extends AbstractProcess<DownloadImageRequest, Object> {
    private final static Logger log = LoggerFactory.getLogger(DownloadImagesProcess.class);

    private final ImageService imageService;
    private final FileService fileService;
    private final DownloadFacade downloadFacade;
    private final NotificationUtils notificationUtils;

    private final ExecutorService imageThreadPool;

    private final ContextService contextService;

    /**
     * Largest number of images one request may download; 1000 unless the property is set.
     */
    @Value("${image.maxDownloadCount:1000}")
    private Integer maxDownloadCount;

    private static final String ZIP_SUFFIX = ".zip";

    @Override
    protected void check(DownloadImageRequest request) throws ValidationException {
        // The request passes if any one of the three selectors is non-empty; only when all three
        // are empty is it rejected.
        if (ValidatorUtil.isEmpty(request.getImageIds()) &&
            ValidatorUtil.isEmpty(request.getBillCodes()) &&
            ValidatorUtil.isEmpty(request.getBillCode())
        ) {
            throw new ValidationException("请选择要下载的影像");
        }
    }

    @Override
    protected CommonResponse<Object> process(DownloadImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        ValidateUtils.checkNotNull(user, "获取用户信息为空，请重新登陆");

        // Order of precedence is image IDs, then the bill-code list, then the single bill code.
        // For example, IDs [1, 2, 3] give a count of 3 with no query, while bill codes alone are
        // counted by the image service within the tenant.
        Integer count = 0;
        if (ValidatorUtil.isNotEmpty(request.getImageIds())) {
            count = request.getImageIds().size();
        } else if (ValidatorUtil.isNotEmpty(request.getBillCodes())) {
            count = imageService.countImage(user.getTenantId(), request.getBillCodes());
        } else if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            count = imageService.countImage(user.getTenantId(), Arrays.asList(request.getBillCode()));
        }
        // A count equal to the limit is allowed; with the default, 1000 passes and 1001 is
        // rejected with an ElephantException.
        if (count > maxDownloadCount) {
            String msg = String.format("当前勾选影像%s张已超下载上限，不可操作（注下载上限为%s张）", count, maxDownloadCount);
            throw new ElephantException(msg);
        }

        // Converted to a UserDto through a JSON round trip on the request thread, so the
        // background task works from this copy rather than from UserInfoHolder.
        UserDto userDto = JSON.parseObject(JSON.toJSONString(user), UserDto.class);
        CompletableFuture.runAsync(() -> {
            // The pool thread's context is filled with tenant ID, tenant code, user ID and display
            // name before any service call in the task runs.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, StringHelp.safeToString(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUserName());
            try {
                String fileName = "影像下载"+ DateHelp.getTimeShortStr(new Date())+ ZIP_SUFFIX;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Same precedence as the count above, so the images zipped match those counted.
                if (ValidatorUtil.isNotEmpty(request.getImageIds())) {
                    downloadFacade.downloadZIPImagesByImageId(userDto, request.getImageIds(), baos);
                } else if (ValidatorUtil.isNotEmpty(request.getBillCodes())) {
                    downloadFacade.downloadZIPImagesByBillCode(userDto, request.getBillCodes(), baos);
                } else if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
                    downloadFacade.downloadZIPImagesByBillCode(userDto, Arrays.asList(request.getBillCode()), baos);
                }

                //上传zip文件，得到下载链接，发送通知
                Long fileKey = fileService.uploadFile(userDto.getTenantId(), userDto.getId(), fileName, new ByteArrayInputStream(baos.toByteArray()), 7);

                String fileUrl = fileService.getFileUrl(userDto.getTenantId(), userDto.getId(), fileKey);
                // The message body is an HTML anchor whose href is the file URL and whose text is
                // the ZIP file name.
                String contentTemplate = "<a href=\"%s\">%s</a>";
                String content = String.format(contentTemplate, fileUrl, fileName);
                notificationUtils.sendSingleMessage(userDto.getTenantId(), Collections.singletonList(userDto.getId()), "影像下载", content);
            } catch (Exception e) {
                log.error("下载异常", e);
            }finally {
                // Cleared in finally so a reused pool thread does not carry this user's tenant and
                // identity into its next task.
                contextService.clear();
            }
        }, imageThreadPool);

        // Returned before the ZIP exists; it only means the request passed the selector and limit
        // checks.
        return CommonResponse.ok("下载中，请到消息中心查看最终的下载文件");
    }

    public DownloadImagesProcess(ImageService imageService, FileService fileService, DownloadFacade downloadFacade, NotificationUtils notificationUtils, ExecutorService imageThreadPool, ContextService contextService) {
        this.imageService = imageService;
        this.fileService = fileService;
        this.downloadFacade = downloadFacade;
        this.notificationUtils = notificationUtils;
        this.imageThreadPool = imageThreadPool;
        this.contextService = contextService;
    }

}
