/*
 * Consumes messages that upload the images of one bill. The tenant and user from the userInfo
 * header are put into the context service first, so downstream services run under that tenant. If
 * a batchNo header is present, that batch is marked with status 1. Each image in the body is then
 * uploaded through CompareUploadFacade using the tenant's file transform config, and AR-settlement
 * bills are re-checked afterwards. Failures are logged and rethrown as ElephantException. The
 * context is cleared in every case so the next message handled on the thread does not inherit this
 * tenant.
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
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.SettlementType;
import com.calnelor.imagesaas.entity.BaseBill;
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
public class CompareInsertBillUploadSyncListener extends BaseRabbitmqListener {

    private static final Logger log = LoggerFactory.getLogger(CompareInsertBillUploadSyncListener.class);

    private final ContextService contextService;
    private final BatchService batchService;
    private final ImageFileService imageFileService;
    private final CompareUploadFacade uploadFacade;

    /**
     * 比对前后-收单上传业务
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "image_compareInsertBillUploadQueue_v2"),
            exchange = @Exchange(value = "directExchange"), key = "image_compareInsertBillUploadQueue_v2"))
    public void onMessage(Message message, Channel channel) throws Exception {
        // batchNo is optional. MapUtils.getLong gives null when the header is absent or not
        // convertible, and the batch update is then skipped.
        Long batchNo = MapUtils.getLong(message.getMessageProperties().getHeaders(), "batchNo");
        // userInfo is parsed before the try block, so a parse error here propagates directly,
        // without the log and wrap below.
        UserDto userDto = JSON.parseObject(StringHelp.safeToString(message.getMessageProperties().getHeaders().get("userInfo")), UserDto.class);
        try {
            // Context is set before any service call, because the batch update, config lookup and
            // uploads below run after it.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUsername());

            if (batchNo != null) {
                BatchTaskEntity update = new BatchTaskEntity();
                update.setId(batchNo);
                update.setUpdateTime(new Date());
                // The status is written before any image is processed. If an upload then fails,
                // the batch still keeps status 1.
                update.setBatchStatus(1);
                batchService.update(update);
            }
            // The config is loaded once per message and shared by every image in it.
            FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(userDto.getTenantId());

            // The body is a JSON object with a "bill" and an "images" array. The bytes are decoded
            // with the platform default charset.
            JSONObject body = JSONObject.parseObject(new String(message.getBody()));
            BaseBill bill = body.getObject("bill", BaseBill.class);
            JSONArray requestDtos = body.getJSONArray("images");
            // Images are uploaded in array order. An exception from one stops the rest and also
            // skips the AR re-check.
            for (int i = 0; i < requestDtos.size(); i++) {
                JSONObject dto = requestDtos.getJSONObject(i);
                Image image = dto.getObject("image", Image.class);
                ImageFile imageFile = dto.getObject("imageFile", ImageFile.class);
                // The file suffix passed to the upload comes from each entry's own imageFile.
                uploadFacade.executeUpload(bill, imageFile.getFileSuffix(), image, imageFile, fileTransformTypeConfig);
            }
            // AR增加重算
            if (SettlementType.AR.getCode().equals(bill.getSettlementType())) {
                // The re-check runs only after every image has been uploaded, so it sees the
                // complete bill.
                uploadFacade.reCheckBill(userDto.getTenantId(), userDto.getTenantCode(), bill.getBillCode(),
                        "AR单上传重算单据");
            }
        } catch (Exception e) {
            log.error("收单单据补扫异常", e);
            // Wrapping and rethrowing makes the listener container see the message as failed
            // instead of silently completed.
            throw new ElephantException(e);
        } finally {
            contextService.clear();
        }
    }

    public CompareInsertBillUploadSyncListener(ContextService contextService, BatchService batchService,
                                               ImageFileService imageFileService, CompareUploadFacade uploadFacade) {
        this.contextService = contextService;
        this.batchService = batchService;
        this.imageFileService = imageFileService;
        this.uploadFacade = uploadFacade;
    }
}
