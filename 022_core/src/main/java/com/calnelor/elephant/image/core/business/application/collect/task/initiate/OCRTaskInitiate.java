/*
 * Starts an OCR recognition job for one image record and turns an accepted request into a
 * task-queue entry. initiate takes the image either by the "id" in the ProcessContext or as the
 * entity stored in it, and builds a MeleteRequest. It then sends the request through one of two
 * MeleteService methods, chosen by the image's public flag and file type. The batch task counter
 * is raised before sending and lowered again when the response fails or an exception is thrown.
 * Those failure paths also call withoutPermission, which marks the image failed, saves the error
 * on a ticket attachment, deletes virtual tickets and leads initiate to return null. On success
 * the image is marked as in recognition and a TaskQueueEntity with the remote task id is returned,
 * and each outcome records a CollectContext through CollectHolder.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.initiate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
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
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.support.CollectContext;
import com.calnelor.general.core.collect.support.CollectHolder;
import com.calnelor.general.utils.GeneralUtil;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Function: OCR识别任务
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OCRTaskInitiate implements TaskInitiate {

    private final ImageService imageService;
    private final SystemPaasSettings systemPaasSettings;
    private final MeleteService meleteService;
    private final UploadFacade uploadFacade;
    private final TicketService ticketService;
    private final ImageSensorEvent imageSensorEvent;
    private final ContextService contextService;
    private final ApplicationEventPublisher publisher;
    private final BatchService batchService;

    /**
     * Compared with the DeployMode.LOCAL code to decide whether a customerNo is sent; defaults to
     * "SAAS".
     */
    @Value("${image.deployMode:SAAS}")
    private String deployMode;
    /**
     * Tenant that requests for images with IsPublic._3 are forwarded to; it is also set as the
     * request group.
     */
    @Value("${xforce.coop.ocrTenant}")
    private String coopOCRTenant;
    /**
     * When greater than zero, this tenant sends OCR instead of the image's own tenant; the default
     * 0 turns the override off.
     */
    @Value("${xforce.pass.publicTenantId:0}")
    private Long publicTenantId;
    /**
     * Gates saveSensor; defaults to false, so no sensor events are written unless it is
     * configured.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Returns null when the remote call fails or throws. Throws ElephantException when the image
     * cannot be found or the send result is empty.
     */
    @Override
    @Collect(eventName = EventSimpleName.OCR, appInfo = AppInfoEnum.IMAGE_SERVICE)
    public TaskQueueEntity initiate(ProcessContext context) {
        // 信息采集 创建OCR信息采集上下文
        CollectContext collectContext = new CollectContext();
        // The user id is converted to a string; name, tenant id and tenant code come straight from
        // the current request context.
        collectContext.userUniqId(GeneralUtil.asString(contextService.get(ContextKeys.LongKeys.ID)))
                .userName(contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME))
                .tenantId(contextService.get(ContextKeys.StringKeys.TENANTID_KEY))
                .tenantCode(contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));

        Stopwatch.createStarted();

        // An "id" in the context wins and the image is reloaded from the database. Without it the
        // entity held in the context is used, and null in either case ends in an exception.
        Long id = context.getLong("id");
        ImageEntity entity;
        if (id != null) {
            entity = imageService.selectOne(id);
        } else {
            entity = context.get();
        }
        if (entity == null) {
            throw new ElephantException("任务原影像已不存在，无法发起识别");
        }

        // Falls back to the caller's tenant code when the image has a blank one; the value fills
        // the {tenantCode} placeholder of the callback URL.
        String tenantCode = StringUtils.firstNonBlank(entity.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
        // The file suffix drops everything from the first "?", e.g. "pdf?sign=1" becomes "pdf".
        // reserved carries the image id as a string.
        MeleteRequest.MeleteRequestBuilder builder = MeleteRequest.builder()
                .title(String.format("影像识别任务%s", entity.getId()))
                .file(entity.getFileUrlHandle())
                .fileSuffix(entity.getFileTypeHandle().split("\\?")[0])
                .reserved(String.valueOf(entity.getId()))
                // 识别回调地址
                .callbackUrl(systemPaasSettings.getOcrCallbackUrl()
                        .replace("{taskType}", TaskTypeEnum.OCR.getType())
                        .replace("{tenantCode}", tenantCode));
        // In LOCAL mode the customer number includes the JVM "env" property, e.g. env=dev gives
        // "imageOCR_dev", and an unset property gives "imageOCR_null".
        if (DeployMode.LOCAL.getCode().equals(deployMode)) {
            builder.customerNo(String.format("imageOCR_%s", System.getProperty("env")));
        }

        // Label passed to withoutPermission; it is replaced only on the cooperative route.
        String recSource = TaskTypeEnum.OCR.getName();
        Date currentDate = new Date();
        MeleteResponse meleteResponse;
        try {
            // 批次号任务数+1
            batchService.incrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());
            // isPublic is compared as a string with the IsPublic._3 code.
            if (IsPublic._3.getCode().equals(String.valueOf(entity.getIsPublic()))) {
                // 协同采集识别
                recSource = "协同采集识别";
                // 转发至协同识别租户
                builder.group(coopOCRTenant);
                // The cooperative route sends a single-image request addressed by the tenant
                // string, not a numeric tenant id.
                meleteResponse = meleteService.sendOCRForSingle(coopOCRTenant, builder.build());
            } else {
                // Other file types use sendOCR with the handle URL. OFD and XML instead use
                // sendOCRForSingle with the original file URL and raw file type.
                if (!StringUtils.equalsIgnoreCase(entity.getFileType(), FileTypeEnum.OFD.getCode())
                        && !StringUtils.equalsIgnoreCase(entity.getFileType(), FileTypeEnum.XML.getCode())) {   // 非OFD和XML格式
                    // 接口租户ID取值 如果有购方租户取购方，如果没有取影像租户
                    Long sendTenantId = entity.getPurchaserTenantId() != null ? entity.getPurchaserTenantId() : entity.getTenantId();
                    // Logged before the public-tenant override, so it shows the purchaser or image
                    // tenant, not the one actually used.
                    log.info("影像{}识别任务发起租户：{}, {}", entity.getId(), entity.getPurchaserTenantCode(), sendTenantId);
                    // The title set above is overwritten with the image's own tenant id, so the
                    // receiver still sees the source tenant.
                    if (publicTenantId != null && publicTenantId > 0) {
                        // 指定公共租户时 以title传原租户ID
                        builder.title(entity.getTenantId().toString());
                        sendTenantId = publicTenantId;
                    }
                    meleteResponse = meleteService.sendOCR(sendTenantId, builder.build());
                } else {
                    // OFD和XML格式 使用原文件单张识别
                    builder.file(entity.getFileUrl()).fileSuffix(entity.getFileType());
                    if (publicTenantId != null && publicTenantId > 0) {
                        // 指定公共租户时 以title传原租户ID
                        builder.title(entity.getTenantId().toString());
                    }
                    // E.g. publicTenantId 0 sends under the image tenant, while publicTenantId 88
                    // sends under "88".
                    Long tenantId = (publicTenantId != null && publicTenantId > 0) ? publicTenantId : entity.getTenantId();
                    meleteResponse = meleteService.sendOCRForSingle(Long.toString(tenantId), builder.build());
                }
            }

            // A rejected request records the remote message, marks the image failed and lowers the
            // counter. It creates no queue entry.
            if (!meleteResponse.isSuccess()) {
                // 信息采集
                CollectHolder.put(collectContext.addRemoteErrors(meleteResponse.getMessage()).status(StatusEnum.FAILED.getValue().toString()));
                // 识别状态改为失败，保存异常信息并删除虚拟发票
                withoutPermission(entity, recSource, currentDate);
                // 批次号任务数-1
                batchService.decrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());
                return null;
            }
        } catch (Exception e) {
            // 批次号任务数-1
            batchService.decrAndGetTotal(entity.getCreateUserId(), entity.getBatchNo());
            // 信息采集
            CollectHolder.put(collectContext.addErrors(e.getMessage()).status(StatusEnum.FAILED.getValue().toString()));
            // 识别状态改为失败，保存异常信息并删除虚拟发票
            withoutPermission(entity, recSource, currentDate);

            // Exceptions are not rethrown; the caller gets null as for a rejected response. The
            // counter is lowered before withoutPermission, so it is restored even if that call
            // throws.
            return null;
        }

        // 解析发送结果
        JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));
        // The result is turned back into JSON so any result type can be read as a JSONObject. An
        // empty result throws, and unlike the failures above this error reaches the caller.
        if (ValidatorUtil.isEmpty(result)) {
            throw new ElephantException("发起识别失败，没有识别结果：{}", meleteResponse.toString());
        }
        String taskId = result.getString("taskId");
        // 信息采集
        CollectHolder.put(collectContext.taskId(taskId).status(StatusEnum.SUCCESS.getValue().toString()));

        // The remote task id is stored on the image before the queue entry is handed back.
        imageService.updateImageInRec(entity.getId(), taskId);

        TaskQueueEntity taskQueue = new TaskQueueEntity();
        taskQueue.setTaskType(TaskTypeEnum.OCR.getType());
        // The entry uses the image's tenant, not the tenant the request was sent under.
        taskQueue.setTenantId(entity.getTenantId());
        taskQueue.setTaskId(taskId);
        taskQueue.setTargetId(entity.getId());
        taskQueue.setCreateUserId(entity.getCreateUserId());
        // The creator name is taken from the image's last updater, not its creator.
        taskQueue.setCreateUserName(entity.getUpdateUserName());
        // Shares the timestamp taken before sending, so the entry's time matches the request time.
        taskQueue.setCreateTime(currentDate);

        return taskQueue;
    }

    @Override
    public boolean validator(TaskTypeEnum taskTypeEnum) {
        // Selects this initiator only for the OCR task type.
        return TaskTypeEnum.OCR == taskTypeEnum;
    }

    // 识别状态改为失败，保存异常信息到凭证附件并删除已存在的虚拟发票
    private void withoutPermission(ImageEntity entity, String recSource, Date currentDate) {
        //转换为影像对象
        Image image = Image.fromOQSMap(BeanUtils.convertJSON(entity));
        // Persisted fields: exception status _1, a fixed message and recognition status _3,
        // written by image id.
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Image.EXCEPTION_STATUS.code(), ExceptionStatus._1.getCode());
        update.put(EntityMeta.Image.EXCEPTION_INFO.code(), "识别失败，请申请识别权限");
        update.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._3.getCode());
        imageService.updateByParam(entity.getId(), update);
        // The in-memory copy gets the same status and message, so the attachment built from it
        // matches the stored image.
        image.setExceptionStatus(ExceptionStatus._1.getCode());
        image.setExceptionInfo("识别失败，请申请识别权限");
        //保存异常信息到凭证
        Map<String, Object> ticket = new HashMap<>();
        // The exception key "rec_failed_check" also keys the JSON detail, e.g.
        // {"rec_failed_check":"识别失败，请申请识别权限"}.
        ticket.put(EntityMeta.Ticket.EXCEPTION_KEY.code(), "rec_failed_check");
        JSONObject exceptionDetail = new JSONObject();
        exceptionDetail.put("rec_failed_check", image.getExceptionInfo());
        ticket.put(EntityMeta.Ticket.EXCEPTION_DETAIL.code(), exceptionDetail.toJSONString());
        // 保存发票附件
        uploadFacade.saveTicketAttach(image, ticket, EntityMeta.TicketAttachment.code());
        //查询虚拟发票，存在则删除
        List<TicketEntity> virtualList = ticketService.selectBaseTicket(entity.getId(), EntityMeta.TicketVirtual.code());
        if (ValidatorUtil.isNotEmpty(virtualList)) {
            virtualList.forEach(r -> ticketService.deleteBaseTicketByID(r.getId()));
        }
    }

    /**
     * Builds one sensor record for a single image in step 1, carrying the remote code and message.
     */
    private void saveSensor(ImageEntity entity, Date currentDate, String recSource, String code, String message) {
        //如果没开启，则不写
        if (!sensorEnable) {
            return;
        }

        // An unknown source code falls back to the raw value instead of a description.
        ImageSource imageSource = ImageSource.fromCode(entity.getImageSource());

        OcrSensorRecord ocrSensorRecord = OcrSensorRecord.builder()
                .imageSource(null != imageSource ? imageSource.getDesc() : entity.getImageSource())
                .recSource(recSource)
                .imageNum(1)
                .imageStep(1)
                .imageRequestTime(currentDate)
                .meleteCode(code)
                .meleteMessage(message)
                .build();

        // Published with the image's tenant and creator.
        imageSensorEvent.ocrEvent(ocrSensorRecord, entity.getTenantId(), entity.getCreateUserId(), entity.getCreateUserName());
    }
}
