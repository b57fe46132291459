/*
 * Starts an OCR recognition task for a compare image and turns the outcome into a task-queue
 * entry. initiate loads the image by the context's id, or else takes it from the context object,
 * and builds a recognition request with a callback URL. It then sends the request on one of three
 * paths and, on success, marks the image as in recognition. The batch total is incremented before
 * sending and decremented when sending throws or is not successful; in those cases
 * withoutPermission marks the image and its ticket as failed and initiate returns null instead of
 * throwing. validator ties this component to the COMPARE_OCR task type.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compare.initiate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.system.paas.SystemPaasSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.OcrSensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.event.ImageSensorEvent;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.support.CollectHolder;
import com.calnelor.general.utils.enums.AppInfoEnum;
import com.calnelor.general.utils.enums.StatusEnum;
import com.calnelor.imagesaas.dict.DeployMode;
import com.calnelor.imagesaas.dict.ExceptionStatus;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CompareOCRTaskInitiate implements TaskInitiate {

    private final CompareImageService imageService;

    private final SystemPaasSettings systemPaasSettings;

    private final MeleteService meleteService;

    private final UploadFacade uploadFacade;

    private final CompareTicketService ticketService;

    private final ImageSensorEvent imageSensorEvent;

    private final ContextService contextService;

    private final BatchService batchService;

    /**
     * Defaults to SAAS; only the LOCAL code adds a customerNo to the request.
     */
    @Value("${image.deployMode:SAAS}")
    private String deployMode;

    /**
     * Has no default, so the property must be set; it is both the group and the target tenant for
     * collaborative images.
     */
    @Value("${xforce.coop.ocrTenant}")
    private String coopOCRTenant;

    /**
     * Defaults to 0; a positive value makes every non-collaborative send go through this tenant
     * instead of the image's own.
     */
    @Value("${xforce.pass.publicTenantId:0}")
    private Long publicTenantId;


    /**
     * Defaults to false, in which case saveSensor returns without recording anything.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    public CompareOCRTaskInitiate(CompareImageService imageService, SystemPaasSettings systemPaasSettings, MeleteService meleteService, UploadFacade uploadFacade, CompareTicketService ticketService, ImageSensorEvent imageSensorEvent, ContextService contextService, BatchService batchService) {
        this.imageService = imageService;
        this.systemPaasSettings = systemPaasSettings;
        this.meleteService = meleteService;
        this.uploadFacade = uploadFacade;
        this.ticketService = ticketService;
        this.imageSensorEvent = imageSensorEvent;
        this.contextService = contextService;
        this.batchService = batchService;
    }

    @Collect(eventName = EventSimpleName.OCR, appInfo = AppInfoEnum.IMAGE_SERVICE)
    @Override
    public TaskQueueEntity initiate(ProcessContext context) {
        // A non-null id in the context takes precedence; otherwise the context's object itself
        // must be an ImageEntity.
        Long id = context.getLong("id");
        ImageEntity entity = id != null ? imageService.selectOne(id) : (ImageEntity) context.get();
        if (entity == null) {
            throw new ElephantException("任务原影像已不存在，无法发起识别");
        }
        // The entity's tenant code wins; a blank one falls back to the current request context.
        // The result fills the callback URL.
        String tenantCode = StringUtils.firstNonBlank(entity.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
        // The callback template's {taskType} and {tenantCode} placeholders are replaced, and
        // reserved carries the image id. Only the part of the file type before the first "?" is
        // used as the suffix, so "pdf?v=1" becomes "pdf".
        MeleteRequest.MeleteRequestBuilder builder = MeleteRequest.builder()
                .title(String.format("影像识别任务%s", entity.getId()))
                .file(entity.getFileUrlHandle())
                .fileSuffix(entity.getFileTypeHandle().split("\\?")[0])
                .reserved(String.valueOf(entity.getId()))
                .callbackUrl(systemPaasSettings.getOcrCallbackUrl().replace("{taskType}", TaskTypeEnum.COMPARE_OCR.getType())
                        .replace("{tenantCode}", tenantCode));
        // For example, with the system property env set to "dev" the customer number is
        // "imageOCR_dev".
        if (DeployMode.LOCAL.getCode().equals(deployMode)) {
            builder.customerNo(String.format("imageOCR_%s", System.getProperty("env")));
        }

        // The default label is used unless the image is collaborative; it is only passed on to
        // withoutPermission.
        String recSource = TaskTypeEnum.COMPARE_OCR.getName();
        Date currentDate = new Date();
        MeleteResponse meleteResponse;
        try {
            // The batch total is counted before sending. If sending throws, the catch undoes it; a
            // response that is not successful undoes it as well.
            batchService.incrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());

            // 公共采集
            if (IsPublic._3.getCode().equals(String.valueOf(entity.getIsPublic()))) {
                recSource = "比对协同采集识别";
                // 请求公共租户进行识别
                builder.group(coopOCRTenant);
                // Collaborative images go to the single-image interface under the configured
                // cooperation tenant, whatever their file type.
                meleteResponse = meleteService.sendOCRForSingle(coopOCRTenant, builder.build());
                // ofd、xml 文件走单张识别接口
            } else if (!(StringUtils.equalsIgnoreCase(entity.getFileType(), FileTypeEnum.OFD.getCode()) || StringUtils.equalsIgnoreCase(entity.getFileType(), FileTypeEnum.XML.getCode()))) {
                // Non-OFD, non-XML files use sendOCR. With publicTenantId 0 the request goes under
                // the image's tenant; with publicTenantId 5 it goes under tenant 5 and the title
                // is replaced by the image's tenant id.
                if (publicTenantId != null && publicTenantId > 0L) {
                    builder.title(entity.getTenantId().toString());
                }
                Long tenantId = publicTenantId != null && publicTenantId > 0L ? publicTenantId : entity.getTenantId();
                meleteResponse = meleteService.sendOCR(tenantId, builder.build());
            } else {
                // OFD and XML files use the raw file URL and type rather than the handle variants,
                // and the tenant id is passed as a string.
                builder.file(entity.getFileUrl())
                        .fileSuffix(entity.getFileType());
                if (publicTenantId != null && publicTenantId > 0L) {
                    builder.title(entity.getTenantId().toString());
                }
                Long tenantId = publicTenantId != null && publicTenantId > 0L ? publicTenantId : entity.getTenantId();
                meleteResponse = meleteService.sendOCRForSingle(Long.toString(tenantId), builder.build());
            }
            // A failed response records the remote message and a failed status, marks the image
            // and ticket as failed, and returns no queue entry.
            if (!meleteResponse.isSuccess()) {
                CollectHolder.put(CollectHolder.get()
                        .addRemoteErrors(meleteResponse.getMessage())
                        .status(StatusEnum.FAILED.getValue().toString()));
                this.withoutPermission(entity, recSource, currentDate);
                batchService.decrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());
                return null;
            }
        } catch (Exception e) {
            // Any exception from counting or sending ends here: the count is reversed, the error
            // is recorded and the image is marked failed.
            batchService.decrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());
            CollectHolder.put(CollectHolder.get()
                    .addErrors(e.getMessage())
                    .status(StatusEnum.FAILED.getValue().toString()));
            this.withoutPermission(entity, recSource, currentDate);
            return null;
        }
        // Serialising and reparsing turns whatever type the result has into a JSONObject. A null
        // or empty result throws with the whole response text.
        JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));
        if (ValidatorUtil.isEmpty(result)) {
            CollectHolder.put(CollectHolder.get()
                    .addErrors("发起识别失败，没有识别结果")
                    .status(StatusEnum.FAILED.getValue().toString()));
            throw new ElephantException("发起识别失败，没有识别结果：{}", meleteResponse.toString());
        }
        // The returned taskId links the image, the collect record and the queue entry to the
        // remote task.
        String taskId = result.getString("taskId");
        CollectHolder.put(CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS.getValue().toString()));
        imageService.updateImageInRec(entity.getId(), taskId);

        TaskQueueEntity taskQueue = new TaskQueueEntity();
        taskQueue.setTaskType(TaskTypeEnum.COMPARE_OCR.getType());
        taskQueue.setTenantId(entity.getTenantId());
        taskQueue.setTaskId(taskId);
        taskQueue.setTargetId(entity.getId());
        taskQueue.setCreateUserId(entity.getCreateUserId());
        taskQueue.setCreateUserName(entity.getUpdateUserName());
        // The queue entry uses the timestamp taken before sending, not the time of the response.
        taskQueue.setCreateTime(currentDate);
        return taskQueue;
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // Only COMPARE_OCR selects this initiator.
        return TaskTypeEnum.COMPARE_OCR == taskTypeEnum;
    }

    /**
     * 发起失败
     * 例如： 更新图片异常信息；更新票数据；清空虚拟票
     */
    private void withoutPermission(ImageEntity entity, String recSource, Date currentDate) {
        // The in-memory Image is built from the entity's JSON and later receives the same
        // exception status and info that are written to storage, so the ticket attachment carries
        // them.
        Image image = Image.fromOQSMap(BeanUtils.convertJSON(entity));
        // 影像状态更新
        JSONObject update = new JSONObject();
        // Storage gets three fields at once: exception status _1, the permission message and
        // recognition status _3.
        update.put(EntityMeta.CompareImage.EXCEPTION_STATUS.code(), ExceptionStatus._1.getCode());
        update.put(EntityMeta.CompareImage.EXCEPTION_INFO.code(), "识别失败，请申请识别权限");
        update.put(EntityMeta.CompareImage.REC_STATUS.code(), RecStatus._3.getCode());
        imageService.updateByParam(entity.getId(), update);

        image.setExceptionStatus(ExceptionStatus._1.getCode());
        image.setExceptionInfo("识别失败，请申请识别权限");

        Map<String, Object> ticket = new HashMap<>();
        // The ticket's exception key is "rec_failed_check", and its detail is JSON mapping that
        // key to the image's exception info.
        ticket.put(EntityMeta.Ticket.EXCEPTION_KEY.code(), "rec_failed_check");
        JSONObject exceptionDetail = new JSONObject();
        exceptionDetail.put("rec_failed_check", image.getExceptionInfo());
        ticket.put(EntityMeta.Ticket.EXCEPTION_DETAIL.code(), exceptionDetail.toJSONString());

        // 更新票数据
        uploadFacade.saveTicketAttach(image, ticket, EntityMeta.CompareTicketAttachment.code());

        // 清空虚拟票
        List<TicketEntity> virtualList = ticketService.selectBaseTicket(entity.getId(), EntityMeta.CompareTicketVirtual.code());
        // Virtual tickets of this image are deleted one at a time by id; an empty list skips
        // deletion.
        if (ValidatorUtil.isNotEmpty(virtualList)) {
            virtualList.forEach(r -> ticketService.deleteBaseTicketByID(r.getId()));
        }
    }

    /**
     * 存储识别 哨兵 信息
     *
     * @param entity      任务原影像
     * @param currentDate 请求时间
     * @param recSource   识别来源
     * @param code        结果 code
     * @param message     消息
     */
    private void saveSensor(ImageEntity entity, Date currentDate, String recSource, String code, String message) {
        // Recording happens only when the sensor switch is enabled.
        if (!sensorEnable) {
            return;
        }
        // The description of a known image-source code is stored; an unknown code is stored as it
        // is.
        ImageSource imageSource = ImageSource.fromCode(entity.getImageSource());
        // Each record describes a single image at step 1, with the remote result code and message.
        OcrSensorRecord ocrSensorRecord = OcrSensorRecord.builder()
                .imageSource(null != imageSource ? imageSource.getDesc() : entity.getImageSource())
                .recSource(recSource)
                .imageNum(1)
                .imageStep(1)
                .imageRequestTime(currentDate)
                .meleteCode(code)
                .meleteMessage(message)
                .build();
        // The event is attributed to the image's tenant and creating user.
        imageSensorEvent.ocrEvent(ocrSensorRecord, entity.getTenantId(), entity.getCreateUserId(), entity.getCreateUserName());
    }

}
