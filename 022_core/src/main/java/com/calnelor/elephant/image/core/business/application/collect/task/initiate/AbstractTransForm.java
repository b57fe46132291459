/*
 * Registers an uploaded file as an image-file record and an image record, then either starts an
 * asynchronous conversion or stores it unconverted. transform saves the file, creates the image
 * from the tenant's transformingUrl, restores the real URL and suffix, and submits the job through
 * MeleteService (returning a TaskQueueEntity) or, when xforce.newTransform is true, through
 * TowerService (returning null). notTransform applies per-suffix settings, saves file, image and
 * attachment ticket, and for files with a bill code sends a websocket notice and resets the bill
 * level. Both put the new image ID into the ProcessContext.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.initiate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.SystemPaasSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.upload.service.UploadService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.FileMeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.FileTransformSensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.ConvertTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse;
import com.calnelor.elephant.image.core.business.infrastructure.event.ImageSensorEvent;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;
import com.calnelor.elephant.image.core.business.infrastructure.port.TowerService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.TransformStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class AbstractTransForm {

    @Autowired
    protected ImageFileService imageFileService;
    @Autowired
    protected SystemPaasSettings systemPaasSettings;
    @Autowired
    protected MeleteService meleteService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private BeanDispatcher beanDispatcher;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected UploadService uploadService;

    @Autowired
    protected PlainEntityServiceWrapper plainEntityServiceWrapper;

    @Autowired
    protected TowerService towerService;

    @Autowired
    protected ImageSensorEvent imageSensorEvent;

    /**
     * Zero or negative (the default is 0) means each request in sendRequest is titled and sent
     * under the file's own tenant; a positive value replaces that tenant.
     */
    @Value("${xforce.pass.publicTenantId:0}")
    private Long publicTenantId;
    /**
     * Chooses the submission path in transform: false uses sendRequest and MeleteService, true
     * uses newSendRequest and TowerService.
     */
    @Value("${xforce.newTransform:false}")
    private boolean newTransform;
    /**
     * Callback template for the TowerService path; it has no default, so the property must be
     * present for the bean to be created, and newSendRequest fills in its {taskType} placeholder.
     */
    @Value("${xforce.paas.ocrCallbackUrl}")
    private String callbackUrl;
    /**
     * Passed to TowerService with each request; an empty string when the property is unset.
     */
    @Value("${xforce.tenant_security.appid:}")
    private String appId;

    /**
     * When false, saveSensor returns at once and no sensor record is sent.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Needs an ImageFile with tenant ID, URL and suffix, and a ProcessContext to receive the image
     * ID. The file row is saved first so its ID can go into the image and into the conversion
     * request. Returns the queued task on the MeleteService path and null on the TowerService
     * path, so callers must handle both.
     */
    protected TaskQueueEntity transform(ImageFile imageFile, TaskTypeEnum taskTypeEnum, ProcessContext context) {
        //默认插入影像文件
        Long imageFileId = imageFileService.saveImageFile(imageFile);
        if (null == imageFileId) {
            throw new ElephantException("文件转换默认插入影像文件失败");
        }
        // The generated ID is written back so initFileImageAttachment and both send methods see
        // it.
        imageFile.setId(imageFileId);
        // The tenant's transform config supplies transformingUrl, used as the file's URL and
        // suffix while the image is created.
        FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());
        // 备份原始信息
        String fileUrl = imageFile.getFileUrl();
        // The original URL and suffix are saved here because the following setters replace them
        // with transformingUrl and its suffix, from which the image record is built.
        String fileSuffix = imageFile.getFileSuffix();
        //设置默认影像信息
        imageFile.setFileUrl(transformConfig.getTransformingUrl());
        imageFile.setFileSuffix(FileUtils.getFileSuffix(transformConfig.getTransformingUrl()));
        // 初始化影像 返回影像ID
        JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, transformConfig.getTransformingUrl(), true);
        Long imageId = plainEntityServiceWrapper.create(EntityMeta.Image.code(), imageJson);

        if (ValidatorUtil.isEmpty(imageId)) {
            throw new ElephantException("文件转换默认插入影像失败");
        }
        // The image ID is put into the context before linking and sending, so it is already there
        // if a later step in this method throws.
        context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
        //设置默认影像关联表信息
        Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(EntityMeta.Image.code(), imageId);
        // The image is read back and converted with Image.fromOQSMap so saveTicketVirtual gets the
        // stored record; an empty result aborts with the same message as a failed create.
        if (ValidatorUtil.isEmpty(imageMap)) {
            throw new ElephantException("文件转换默认插入影像失败");
        }
        uploadService.saveTicketVirtual(Image.fromOQSMap(imageMap), imageId, EntityMeta.TicketVirtual.code());
        //还原初始值
        imageFile.setFileUrl(fileUrl);
        // Restoring must precede the send, since both send methods read the file's URL and suffix
        // and would otherwise submit transformingUrl.
        imageFile.setFileSuffix(fileSuffix);
        // Only the older path produces a TaskQueueEntity; the newer one leaves nothing to queue.
        if (newTransform){
            newSendRequest(imageFile, taskTypeEnum);
            return null;
        } else {
            return sendRequest(imageFile, taskTypeEnum);
        }


    }


    /**
     * Builds a request for the task type, submits it through MeleteService, marks the file as
     * converting with the returned task ID, records a sensor event and returns a queue entry for
     * that task. Every failure, from an unknown type to a missing task ID, throws
     * ElephantException after the image records already exist.
     */
    private TaskQueueEntity sendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum) {

        // Example: publicTenantId 0 or null uses the file's tenant; publicTenantId 5 sends every
        // request under tenant 5, as both call argument and title, while the queue entry below
        // still records the file's own tenant.
        Long tenantId = (null != publicTenantId && publicTenantId > 0) ? publicTenantId : imageFile.getTenantId();
        MeleteResponse meleteResponse = null;

        switch (taskTypeEnum) {
            // The three cases differ in send method, customerNo prefix and, for FILE_TRANSFORM, a
            // type code and dpi; all carry the file ID in reserved and use the PDF callback URL
            // from SystemPaasSettings.
            case PDF_TRANSFORM:

                MeleteRequest.MeleteRequestBuilder pdfBuilder = MeleteRequest.builder()
                        .title(String.valueOf(tenantId))
                        .file(imageFile.getFileUrl())
                        .fileSuffix(imageFile.getFileSuffix())
                        .reserved(String.valueOf(imageFile.getId()))
                        .scene("0")
                        .callbackUrl(systemPaasSettings.getPdfCallbackUrl())
                        .customerNo(String.format("pdfTransform_%s", System.getProperty("env")));

                meleteResponse = meleteService.sendPDFTranForm(tenantId, pdfBuilder.build());
                break;
            case OFD_TRANSFORM:
                MeleteRequest.MeleteRequestBuilder ofdBuilder = MeleteRequest.builder()
                        .title(String.valueOf(tenantId))
                        .file(imageFile.getFileUrl())
                        .fileSuffix(imageFile.getFileSuffix())
                        .reserved(String.valueOf(imageFile.getId()))
                        .scene("0")
                        .callbackUrl(systemPaasSettings.getPdfCallbackUrl())
                        .customerNo(String.format("ofdTransform_%s", System.getProperty("env")));

                meleteResponse = meleteService.sendOFDTranForm(tenantId, ofdBuilder.build());
                break;
            case FILE_TRANSFORM:
                //转换类型
                Integer type = imageFileService.convertFileSuffixType(
                        imageFile.getFileSuffix(), imageFile.getTransformType());

                // convertFileSuffixType gives no code when the pair of source suffix and target
                // type is not supported, which stops the request before it is sent.
                if (ValidatorUtil.isEmpty(type)) {
                    throw new ElephantException("【{}】不支持【{}】文件类型转换!", imageFile.getFileSuffix(), imageFile.getTransformType());
                }
                FileMeleteRequest.FileMeleteRequestBuilder fileBuilder = FileMeleteRequest.builder()
                        .title(String.valueOf(tenantId))
                        .file(imageFile.getFileUrl())
                        .type(type)
                        .fileSuffix(imageFile.getFileSuffix())
                        .reserved(String.valueOf(imageFile.getId()))
                        .scene("0")
                        .callbackUrl(systemPaasSettings.getPdfCallbackUrl())
                        .customerNo(String.format("fileTransform_%s", System.getProperty("env")))
                        .dpi(512);

                meleteResponse = meleteService.sendFileTranForm(tenantId, fileBuilder.build());
                break;
            default:
                throw new ElephantException("未知的任务类型");
        }

        // Success is checked before the result is read, so an unsuccessful response never reaches
        // the parsing below.
        if (!meleteResponse.isSuccess()) {
            throw new ElephantException("发起文件转换失败，message:{}", meleteResponse.getMessage());
        }

        // The result is serialized and parsed again so it can be read as a JSONObject whatever
        // type getResult returns.
        JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));

        if (ValidatorUtil.isEmpty(result)) {
            throw new ElephantException("发起文件转换失败，没有返回结果：{}", meleteResponse.toString());
        }
        // The task ID is the only field used; without it the request counts as failed even though
        // the service reported success.
        String taskId = result.getString("taskId");
        if (ValidatorUtil.isEmpty(taskId)) {
            throw new ElephantException("发起文件转换失败，billCode:{},ImageUrl:{}", imageFile.getBillCode(), imageFile.getFileUrl());
        }
        // 发起转换成功，更新任务ID，修改为转换中
        JSONObject update = new JSONObject();
        // TASK_ID and TRANSFORM_STATUS are written together in one update on the file's row.
        update.put(EntityMeta.ImageFile.TASK_ID.code(), taskId);
        update.put(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._1.getCode());
        imageFileService.updateImageFileById(imageFile.getId(), update);

        // Recorded only after the row update, so a failed update leaves no sensor record.
        saveSensor(taskTypeEnum, imageFile, meleteResponse.getCode(), meleteResponse.getMessage());

        // The entry holds the file's own tenant, the returned task ID and the file ID as target;
        // the caller decides what to do with it.
        TaskQueueEntity taskQueue = new TaskQueueEntity();
        taskQueue.setTaskType(taskTypeEnum.getType());
        taskQueue.setTenantId(imageFile.getTenantId());
        taskQueue.setTaskId(taskId);
        taskQueue.setTargetId(imageFile.getId());
        taskQueue.setCreateUserId(imageFile.getCreateUserId());
        taskQueue.setCreateUserName(imageFile.getUpdateUserName());
        taskQueue.setCreateTime(new Date());

        return taskQueue;

    }


    /**
     * Submits through TowerService without a queue entry and without writing a task ID or status
     * to the file; the response is only checked, logged and recorded. Only PDF_TRANSFORM and
     * FILE_TRANSFORM are accepted; OFD_TRANSFORM and any other type throw.
     */
    private void newSendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum) {
        // Each occurrence of {taskType} is replaced by taskTypeEnum.getType(), so one template
        // serves both accepted task types.
        String callbackUrl = this.callbackUrl.replace("{taskType}",taskTypeEnum.getType());
        Integer covertType = null;
        switch (taskTypeEnum) {
            case PDF_TRANSFORM:
                covertType = ConvertTypeEnum._10.getCode();
                break;
            case FILE_TRANSFORM:
                // The target is compared with FileTypeEnum.PDF's name ignoring case, so pdf and
                // PDF choose the same convert type; any other target, including null, takes the
                // else branch.
                if(FileTypeEnum.PDF.getName().equalsIgnoreCase(imageFile.getTransformType())){
                    covertType = ConvertTypeEnum._3.getCode();
                }else {
                    covertType = ConvertTypeEnum._5.getCode();
                }
                break;
            default:
                throw new ElephantException("未知的任务类型");
        }
        // The file ID goes in fcsCustomData and transformType is the destination suffix; callType
        // and zoom are fixed.
        TowerFileTranFormRequest.TowerFileTranFormRequestBuilder builder = TowerFileTranFormRequest.builder()
                .callBack(callbackUrl)
                .callType(1)
                .destFileSuffix(imageFile.getTransformType())
                .fcsCustomData(String.valueOf(imageFile.getId()))
                .fileUrl(imageFile.getFileUrl())
                .srcFileSuffix(imageFile.getFileSuffix())
                .zoom(3);

        // Sent under the file's own tenant; publicTenantId is not applied on this path.
        TowerResponse<TowerFileTranFormResponse> towerResponse = towerService.sendFileTranForm(imageFile.getTenantId(), appId, covertType, builder.build());
        if(!towerResponse.isSuccess()){
            throw new ElephantException("发起文件转换失败，中台消息:{}", towerResponse.getMessage());
        }


        // Two levels are checked: the outer TowerResponse and the wrapped
        // TowerFileTranFormResponse, each failing with its own message.
        TowerFileTranFormResponse tranFormResponse = towerResponse.getResult();
        if(!tranFormResponse.isSuccess()){
            throw new ElephantException("发起文件转换失败，永中消息：{}", tranFormResponse.getMessage());
        }
        log.info(JSONObject.toJSONString(towerResponse));

        // The inner response's errorcode and message become the sensor code and message.
        saveSensor(taskTypeEnum, imageFile, tranFormResponse.getErrorcode(), tranFormResponse.getMessage());


    }


    /**
     * Stores a file without converting it: the per-suffix config may first set its transform flag,
     * target type, OCR flag and default image URL, then the file, image and attachment ticket are
     * saved in that order, each step needing the previous ID.
     */
    protected void notTransform(ImageFile imageFile, ProcessContext context) {

        FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());
        Map<String, FileTransformInfo> fileTransformInfoMap = transformConfig.getFileMap();
        // Stays empty when the tenant has no map or no entry for the suffix, and then the file's
        // own transform fields are saved unchanged.
        String defaultImageUrl = "";
        // Lookup keys are lowercase, so a suffix of PDF matches the entry pdf.
        if (ValidatorUtil.isNotEmpty(fileTransformInfoMap) && fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase()) != null) {
            FileTransformInfo config = fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase());
            imageFile.setIsTransform(config.isTransform() ? YesNo._1.getCode() : YesNo._0.getCode());
            imageFile.setTransformType(config.getTransformType());
            // The OCR flag is stored as the string form of the enum code.
            imageFile.setRequireOcrFlag(config.isRequireOcrFlag() ? RequireOcrFlagEnum.NEED.getCode().toString() : RequireOcrFlagEnum.NOT_NEED.getCode().toString());
            defaultImageUrl = config.getDefaultImageUrl();
        }
        // 1. 将文件保存到影像文件表
        Long imageFileId = imageFileService.saveImageFile(imageFile);
        if (null == imageFileId) {
            throw new ElephantException("文件不转换默认插入影像文件失败");
        }

        // 2. 将影像文件同步到影像
        JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, defaultImageUrl, false);
        // Unlike transform, the image is built from defaultImageUrl with the last argument false.
        Long imageId = plainEntityServiceWrapper.create(EntityMeta.Image.code(), imageJson);
        if (null == imageId) {
            throw new ElephantException("文件不转换默认插入影像失败，影像文件ID:{}", imageFileId);
        }

        // Put into the context before the ticket is saved, so the context holds the ID even if
        // ticket saving fails.
        context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);

        // 3. 将影像文件同步到单据
        ImageEntity imageEntity = imageService.selectOne(imageId);

        // The service that saves the ticket is resolved per tenant through BeanDispatcher, not
        // taken from the injected field.
        ImageFileService service = beanDispatcher.dispatch(imageEntity.getTenantId(), ImageFileService.class);
        Long ticketId = service.saveFileTicket(imageId, imageEntity,
                imageFile.getAttachmentName(), EntityMeta.TicketAttachment.code());
        if (null == ticketId) {
            throw new ElephantException("文件不转换默认插入单证失败，影像ID:{}", imageId);
        }


        //发票级别
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            // Reached only when the stored image has a bill code; the notice to
            // websocketNoticeQueue is sent before the bill's level is recalculated.
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", imageEntity.getTenantId());
            mqMessage.put("source", "文件不转换完成");
            mqMessage.put("createUserId", imageEntity.getCreateUserId());
            mqMessage.put("billCode", imageEntity.getBillCode());
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage);

            //计算发票级别
            billImageTicketService.resetLevel(imageEntity.getTenantId(), imageEntity.getBillCode());
        }
    }

    /**
     * Returns early unless sensor recording is enabled; otherwise it sends one record for one
     * file, stamped with the current time.
     */
    private void saveSensor(TaskTypeEnum taskTypeEnum, ImageFile imageFile, String code, String message) {
        if (!sensorEnable) {
            return;
        }

        // When the system origin code matches no ImageSource, the raw code is recorded instead of
        // a description.
        ImageSource imageSource = ImageSource.fromCode(imageFile.getSystemOrig());

        // A file without a transform type is recorded as jpg; fileNum and imageStep are fixed at
        // 1.
        FileTransformSensorRecord fileTransformSensorRecord = FileTransformSensorRecord
                .builder()
                .imageSource(null != imageSource ? imageSource.getDesc() : imageFile.getSystemOrig())
                .fileType(taskTypeEnum.getName())
                .transformType(ValidatorUtil.isNotEmpty(imageFile.getTransformType()) ? imageFile.getTransformType() : "jpg")
                .fileNum(1)
                .imageStep(1)
                .imageRequestTime(new Date())
                .meleteCode(code)
                .meleteMessage(message)
                .build();


        imageSensorEvent.fileTransformEvent(fileTransformSensorRecord, imageFile.getTenantId(), imageFile.getCreateUserId(),
                imageFile.getCreateUserName());
    }


}
