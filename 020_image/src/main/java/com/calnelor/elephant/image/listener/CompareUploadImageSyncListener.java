/*
 * Consumes messages that upload images not attached to any bill. The tenant and user from the
 * userInfo header are set into the context service. If a batchNo header is present, that batch is
 * marked with status 1. Every entry of the JSON array body is then uploaded through
 * CompareUploadFacade with a null bill, using the tenant's file transform config. No re-check
 * follows. Errors are logged and rethrown as ElephantException, and the context is always cleared
 * in finally.
 */
package com.calnelor.elephant.image.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.BaseRabbitmqListener;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.compare.collect.upload.CompareUploadFacade;
import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;

import java.util.Date;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
public class CompareUploadImageSyncListener extends BaseRabbitmqListener {

    private static final Logger log = LoggerFactory.getLogger(CompareUploadImageSyncListener.class);

    private final ContextService contextService;
    private final BatchService batchService;
    private final ImageFileService imageFileService;
    private final CompareUploadFacade uploadFacade;

    /**
     * 比对前后-无单上传业务
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "image_compareUploadImageQueue_v2"),
            exchange = @Exchange(value = "directExchange"), key = "image_compareUploadImageQueue_v2"))
    public void onMessage(Message message, Channel channel) throws Exception {
        // The user comes from the userInfo header. If it is missing, the resulting null is caught
        // below, logged and rethrown.
        Long batchNo = MapUtils.getLong(message.getMessageProperties().getHeaders(), "batchNo");
        UserDto userDto = JSON.parseObject(StringHelp.safeToString(message.getMessageProperties().getHeaders().get("userInfo")), UserDto.class);
        try {
            // Context is filled before any service call, because the batch update, config lookup
            // and uploads below run after it.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUsername());

            // The batchNo header is optional. When it is absent or not convertible, no batch
            // status is written.
            if (batchNo != null) {
                BatchTaskEntity update = new BatchTaskEntity();
                update.setId(batchNo);
                update.setUpdateTime(new Date());
                // The status is written before the uploads, so a failure later in the message
                // leaves the batch at status 1.
                update.setBatchStatus(1);
                batchService.update(update);
            }
            // The config is fetched once and reused for every image in the message.
            FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(userDto.getTenantId());

            // Here the body is a bare JSON array of image and imageFile pairs with no bill
            // wrapper. It is decoded with the platform default charset.
            JSONArray requestDtos = JSON.parseArray(new String(message.getBody()));
            for (int i = 0; i < requestDtos.size(); i++) {
                JSONObject dto = requestDtos.getJSONObject(i);
                Image image = dto.getObject("image", Image.class);
                ImageFile imageFile = dto.getObject("imageFile", ImageFile.class);
                // The null bill marks these as uploads without a bill. Entries are processed in
                // order, and an exception in one stops the remaining ones.
                uploadFacade.executeUpload(null, imageFile.getFileSuffix(), image, imageFile, fileTransformTypeConfig);
            }
        } catch (Exception e) {
            log.error("收单无单稽核上传异常", e);
            // Wrapping and rethrowing makes the listener container see the message as failed.
            throw new ElephantException(e);
        } finally {
            // Clearing in finally stops tenant and user values from leaking to the next message
            // handled on this thread, even after a failure.
            contextService.clear();
        }
    }

    public CompareUploadImageSyncListener(ContextService contextService, BatchService batchService,
                                          ImageFileService imageFileService, CompareUploadFacade uploadFacade) {
        this.contextService = contextService;
        this.batchService = batchService;
        this.imageFileService = imageFileService;
        this.uploadFacade = uploadFacade;
    }
}
