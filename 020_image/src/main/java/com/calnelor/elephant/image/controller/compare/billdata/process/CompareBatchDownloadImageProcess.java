/*
 * Starts an asynchronous zip download of the compare images for a set of bill codes and tells the
 * user where to find the result. Before any work starts, the request thread counts the tenant's
 * matching compare images and refuses the request when the count is above the configured limit. A
 * worker from imageThreadPool then builds the zip in memory, uploads it to the file service,
 * resolves its URL and sends the user a message containing a link. The worker has none of the
 * caller's context, so it sets tenant and user keys from a copied user at the start and clears
 * them when it finishes. Because the response returns before the worker ends, a failed download
 * only shows up in the log.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.image.client.model.BatchDownloadImageRequest;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.facade.application.push.download.DownloadFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CompareBatchDownloadImageProcess extends AbstractProcess<BatchDownloadImageRequest, Integer> {

    private static final Logger log = LoggerFactory.getLogger(CompareBatchDownloadImageProcess.class);

    private final ImageService imageService;

    private final FileService fileService;

    private final DownloadFacade downloadFacade;

    private final NotificationUtils notificationUtils;

    private final ExecutorService imageThreadPool;

    private final ContextService contextService;

    /**
     * Cap on matching images per request, read from image.maxDownloadCount, with 1000 used when
     * the property is absent.
     */
    @Value("${image.maxDownloadCount:1000}")
    private Integer maxDownloadCount;

    private static final String ZIP_SUFFIX = ".zip";

    @Override
    protected void check(BatchDownloadImageRequest request) throws ValidationException {
        checkEmpty(request.getBillCodes(), "单据号不能为空");
    }

    @Override
    protected CommonResponse<Integer> process(BatchDownloadImageRequest request) throws RuntimeException {
        // The user must be read here on the request thread, because UserInfoHolder is not
        // available inside the async task.
        IAuthorizedUser user = UserInfoHolder.get();
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Filters on the bill code field with an IN condition over every requested code, scoped to
        // the user's tenant and the compare-image entity.
        RequestBuilder imageRequestBuilder = new RequestBuilder()
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.in, request.getBillCodes());
        Integer count = imageService.countByParams(user.getTenantId(), imageRequestBuilder, EntityMeta.CompareImage.code());
        // The test is strictly greater than, so with the default limit 1000 matches are allowed
        // and 1001 are refused with the count and limit in the message.
        if (count > maxDownloadCount) {
            String msg = String.format("当前勾选影像%s张已超下载上限，不可操作（注下载上限为%s张）", count, maxDownloadCount);
            throw new ElephantException(msg);
        }
        // A JSON round trip turns the authorized user into a separate UserDto, so the task keeps
        // its own tenant and user fields after the request ends.
        UserDto userDto = JSON.parseObject(JSON.toJSONString(user),UserDto.class);
        // process returns as soon as the task is queued, so the caller gets the "in progress"
        // response, not the file.
        CompletableFuture.runAsync(() -> {
            //此时子线程已经没有了ContextService的上下文，也就无法得到获取登陆用户
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY,StringHelp.safeToString(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY,userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID,userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME,userDto.getUserName());
            try {
                // 文件名
                String fileName = "稽核影像下载" + DateHelp.getTimeShortStr(new Date()) + ZIP_SUFFIX;
                // The entire archive is held in memory and then copied into a new byte array for
                // the upload, so large downloads need memory for both.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // 查询图片
                downloadFacade.downloadZIPImagesByBillCode(userDto, request.getBillCodes(), baos,true);

                // 上传压缩包到文件服务
                Long fileKey = fileService.uploadFile(userDto.getTenantId(),userDto.getId(),fileName
                        , new ByteArrayInputStream(baos.toByteArray()), 7);
                // 获取下载地址
                String fileUrl = fileService.getFileUrl(userDto.getTenantId(),userDto.getId(),fileKey);

                // The notification body is an HTML anchor that uses the file URL as its target and
                // the file name as its text.
                String contentTemplate = "<a href=\"%s\">%s</a>";
                String content = String.format(contentTemplate,fileUrl,fileName);
                // 发送消息
                notificationUtils.sendSingleMessage(userDto.getTenantId(), Arrays.asList(userDto.getId()), "影像下载",content);
            }catch (Exception e){
                // Any failure in the zip, upload or notification is only logged, and the user
                // receives no message about it.
                log.error("下载异常",e);
            }finally {
                // The context is cleared in finally, so a pooled thread does not keep this user's
                // tenant and identity for its next task.
                contextService.clear();
            }
        },imageThreadPool);

        return CommonResponse.ok("下载中，请到消息中心查看最终的下载文件");
    }

    public CompareBatchDownloadImageProcess(ImageService imageService, FileService fileService,
                                            DownloadFacade downloadFacade, NotificationUtils notificationUtils,
                                            ExecutorService imageThreadPool,ContextService contextService) {
        this.imageService = imageService;
        this.fileService = fileService;
        this.downloadFacade = downloadFacade;
        this.notificationUtils = notificationUtils;
        this.imageThreadPool = imageThreadPool;
        this.contextService = contextService;
    }
}
