/*
 * Handles RabbitMQ messages that carry a bill and its images for upload, running each upload as
 * the user named in the message headers. Headers supply the batch number, async task id, user info
 * and start time, and the body holds the bill plus an images array. Tenant and user values go into
 * the shared context first, so that the batch update and the upload calls run under that user.
 * After all images are uploaded, AR bills are recalculated, a status 6 bill is reset to status 0,
 * and the async task and batch progress are recorded.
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
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.util.LogUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BillDataStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.SettlementType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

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
public class InsertBillUploadSyncListener extends BaseRabbitmqListener {

    private static final Logger log = LoggerFactory.getLogger(InsertBillUploadSyncListener.class);

    private final ContextService contextService;
    private final BatchService batchService;
    private final ImageFileService imageFileService;
    private final UploadFacade uploadFacade;
    private final BaseBillService baseBillService;
    private final BillFacade billFacade;

    public InsertBillUploadSyncListener(ContextService contextService, BatchService batchService, ImageFileService imageFileService, UploadFacade uploadFacade, BaseBillService baseBillService, BillFacade billFacade) {
        this.contextService = contextService;
        this.batchService = batchService;
        this.imageFileService = imageFileService;
        this.uploadFacade = uploadFacade;
        this.baseBillService = baseBillService;
        this.billFacade = billFacade;
    }

    /**
     * Both the queue and the routing key on the direct exchange use the same name, so messages
     * published with that key land here.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue(value = "image_insertBillUploadQueue_v2"),
            exchange = @Exchange("directExchange"),
            key = "image_insertBillUploadQueue_v2"))
    public void onMessage(Message message, Channel channel) throws Exception {
        Long batchNo = MapUtils.getLong(message.getMessageProperties().getHeaders(), "batchNo");
        Long asyncTaskId = MapUtils.getLong(message.getMessageProperties().getHeaders(), "asyncTaskId");
        // Parsed before the try block, so a failure here propagates as-is instead of being wrapped
        // in ElephantException.
        UserDto userDto = JSON.parseObject(StringHelp.safeToString(message.getMessageProperties().getHeaders()
                .get("userInfo")), UserDto.class);
        try {
            // These context values must be set before any service call below, which runs under
            // this tenant and user.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, userDto.getId());
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUsername());
            // The batch header is optional: without it, neither the batch status update nor the
            // finish counter runs. With it, the batch is given status 1 and a fresh update time
            // before any upload.
            if (batchNo != null) {
                BatchTaskEntity update = new BatchTaskEntity();
                update.setId(batchNo);
                update.setUpdateTime(new Date());
                update.setBatchStatus(1);
                batchService.update(update);
            }

            // Read once per message and passed to every upload in the loop.
            final FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(userDto.getTenantId());

            JSONObject body = JSONObject.parseObject(new String(message.getBody()));
            BaseBill bill = body.getObject("bill", BaseBill.class);
            LogUtil.attachBillCode(bill.getBillCode());
            // The subtraction unboxes the startTime header, so it must be present. For example, a
            // startTime of 1000 read when the clock shows 4500 logs a backlog of 3500 ms.
            LogUtil.attachBacklogMills(System.currentTimeMillis() - MapUtils.getLong(message.getMessageProperties().getHeaders(), "startTime"));
            boolean isFinishTask = true;
            JSONArray requestDtos = body.getJSONArray("images");
            // Each element must hold both an image and an imageFile object. The file suffix picks
            // the upload handling and the file type.
            for( int i = 0 ; i < requestDtos.size() ; i ++) {
                JSONObject dto = requestDtos.getJSONObject(i);
                Image image = dto.getObject("image", Image.class);
                ImageFile imageFile = dto.getObject("imageFile", ImageFile.class);
                uploadFacade.executeUpload(bill, imageFile.getFileSuffix(), image, imageFile, fileTransformTypeConfig);
                FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(imageFile.getFileSuffix());
                // Once the flag turns false it is not evaluated again, so it stays false for the
                // rest of the loop.
                if (isFinishTask) {
                    // The flag stays true only while every image has a non-transform file type and
                    // a no-OCR flag. For example, with three images where the second needs OCR,
                    // the flag becomes false and the batch is not counted as finished.
                    isFinishTask = !fileTypeEnum.isTransform() && YesNo._0.getCode().equals(image.getRequireOcrFlag());
                }
            }
            // AR单据上传后重新计算单据
            if (SettlementType.AR.getCode().equals(bill.getSettlementType())) {
                uploadFacade.reCheckBill(userDto.getTenantId(), userDto.getTenantCode(), bill.getBillCode(), "AR单上传重算单据");
            }
            // A selective update changes only the bill data status column, moving status 6 back to
            // 0 for the bill with this id.
            if (BillDataStatus.fromCode(bill.getBillDataStatus()) == BillDataStatus._6) {
                JSONObject update = new JSONObject();
                update.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatus._0.getCode());
                baseBillService.updateByBillIdSelective(bill.getId(), update);
            }
            // Runs after all uploads and the AR recalculation, so the task is finished only when
            // those steps succeed.
            if (asyncTaskId != null) {
                batchService.finishAsyncTask(userDto.getTenantCode(), asyncTaskId);
            }
            // Counts this message toward the batch's finished total only when no image needs
            // transform or OCR follow-up.
            if (isFinishTask && batchNo != null) {
                batchService.incrAndGetFinish(userDto.getId(), batchNo.toString());
            }
        } catch (Exception e) {
            // Any failure in the steps above is logged and rethrown wrapped, so the listener call
            // ends with an exception.
            log.error("单据补扫异常", e);
            throw new ElephantException(e);
        } finally {
            // Clears the tenant and user values set at the start, on both success and failure.
            contextService.clear();
        }
    }
}
