/*
 * Starts format conversion for files uploaded for comparison, or registers files that need no
 * conversion. transform reuses or saves the image file and finds or creates its image record,
 * which points at a placeholder "transforming" URL. For some scenes it also creates a virtual
 * ticket. newTransForm then chooses the channel: sendRequest calls MeleteService, newSendRequest
 * calls TowerService. Each returns an unsaved TaskQueueEntity holding the remote task id, and each
 * writes a sensor record through saveSensor in its finally block. If sending fails, transform
 * marks the file and image as failed. notTransform saves the file, image and attachment ticket,
 * and then sends a websocket notice.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compare.initiate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.system.paas.SystemPaasSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformInfo;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketVirtualService;
import com.calnelor.elephant.image.core.business.application.collect.upload.service.UploadService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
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
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.imagesaas.dict.DeployMode;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.TransformScene;
import com.calnelor.imagesaas.dict.TransformStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 稽核文件影像抽象转换入口
 */
public class CompareAbstractTransFormInitiate {

    private static final Logger log = LoggerFactory.getLogger(CompareAbstractTransFormInitiate.class);

    @Autowired
    protected ImageFileService imageFileService;

    @Autowired
    protected SystemPaasSettings systemPaasSettings;

    @Autowired
    protected MeleteService meleteService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    private MQUtils rabbitmqUtils;

    @Autowired
    protected UploadService uploadService;

    @Autowired
    protected PlainEntityServiceWrapper plainEntityServiceWrapper;

    @Autowired
    protected TowerService towerService;

    @Autowired
    protected ImageSensorEvent imageSensorEvent;

    @Autowired
    private TicketVirtualService ticketVirtualService;

    @Autowired
    private ContextService contextService;

    @Autowired
    private BillService billService;

    @Autowired
    private BatchService batchService;

    /**
     * Compared with DeployMode.LOCAL's code; when they match, every Melete request also gets a
     * customerNo built from the "env" system property.
     */
    @Value("${image.deployMode:SAAS}")
    private String deployMode;

    /**
     * When positive, this tenant id is used for Melete calls instead of the file's tenant. The
     * default 0 keeps the file's tenant. The request title still uses the file's tenant id.
     */
    @Value("${xforce.pass.publicTenantId:0}")
    private Long publicTenantId;

    /**
     * When true, every tenant goes to the Tower channel, except for OFD tasks, which newTransForm
     * rejects first.
     */
    @Value("${xforce.newTransform.all:false}")
    private boolean newTransformAll;

    @Value("${xforce.newTransform.tenantIds:}")
    private List<Long> newTransformTenantIds;

    /**
     * A SpEL map literal from tenant id to the probability of using the Tower channel; it is only
     * read when the tenant is not already selected by newTransformAll or newTransformTenantIds.
     */
    @Value("#{${xforce.newTransform.tenantIdRatio:{}}}")
    private Map<Long, Double> newTransformTenantIdRatio;

    /**
     * Passed unchanged as convertTimeOut on every Tower request.
     */
    @Value("${xforce.newTransform.convertTimeOut:120}")
    private int convertTimeOut;

    @Value("${xforce.newTransform.zoom:1.5}")
    private float zoom;

    /**
     * Default convert type for PDF conversions on the Tower channel; newSendRequest replaces it
     * with ConvertTypeEnum._77 when a long image is wanted.
     */
    @Value("${xforce.newTransform.pdfToImage:11}")
    private Integer pdfToImageConvertType;

    @Value("${xforce.newTransform.pdfToImageDestFileSuffix:jpg}")
    private String pdfToImageDestFileSuffix;

    /**
     * Used by newSendRequest when the target suffix is "pdf" (case-insensitive);
     * officeToImageConvertType below is used for every other target.
     */
    @Value("${xforce.newTransform.officeToPdf:3}")
    private Integer officeToPdfConvertType;

    @Value("${xforce.newTransform.officeToImage:5}")
    private Integer officeToImageConvertType;

    /**
     * Tower callback template; its {taskType} and {tenantCode} placeholders are filled in
     * newSendRequest, where a local variable of the same name holds the result.
     */
    @Value("${xforce.paas.ocrCallbackUrl}")
    private String callbackUrl;

    /**
     * Checked at the start of saveSensor; when false, no sensor event is published by either send
     * path.
     */
    @Value("${xforce.gen-tool.sensor.enable:false}")
    private Boolean sensorEnable;

    /**
     * Tenants whose PDF conversions on the Tower channel always use ConvertTypeEnum._77, just as
     * when the context flag pdfToLangImage is set.
     */
    @Value("${xforce.newTransform.pdfToLongImage.tenantIds:}")
    private List<Long> pdfToLongImageTenantIds;

    /**
     * 影像上传处理-转换处理
     *
     * @param imageFile   影像文件
     * @param taskTypeEnum 任务类型
     * @param context 处理上下文
     */
    protected TaskQueueEntity transform(ImageFile imageFile,
                                        TaskTypeEnum taskTypeEnum,
                                        ProcessContext context) {
        //插入影像文件
        Long imageFileId = imageFile.getId();
        // An id that is already set is reused, so callers may pass a file that was saved earlier;
        // only a new file is saved here.
        if(imageFileId == null){
            imageFileId = imageFileService.saveImageFile(imageFile);
        }
        if (null == imageFileId) {
            throw new ElephantException("文件转换默认插入影像文件失败");
        }
        imageFile.setId(imageFileId);
        // Read before any request is built. On the Melete channel a true value means nothing is
        // sent at all (see below).
        boolean pdfToLangImage = context.getBooleanValue("pdfToLangImage");
        FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());
        //插入影像
        String fileUrl = imageFile.getFileUrl();
        String fileSuffix = imageFile.getFileSuffix();
        imageFile.setFileUrl(transformConfig.getTransformingUrl());
        imageFile.setFileSuffix(FileUtils.getFileSuffix(transformConfig.getTransformingUrl()));
        // If images already exist for this file, the first one of TICKET type wins; otherwise the
        // first one returned is used. For example, images [attachment 7, ticket 9] resolve to 9.
        List<ImageEntity> images = imageService.selectImagesByFileIds(Arrays.asList(imageFileId));
        Long imageId;
        if (CollectionUtils.isNotEmpty(images)) {
            imageId = images.stream()
                    .filter(item -> ImageTypeEnum.TICKET.getCode().equals(item.getImageType()))
                    .findFirst()
                    .map(BaseEntity::getId)
                    .orElse(images.get(0).getId());
        } else {
            // A new image is created only when none exists, using the placeholder URL and the flag
            // true; notTransform passes false.
            JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, transformConfig.getTransformingUrl(), true);
            imageId = plainEntityServiceWrapper.create(EntityMeta.CompareImage.code(), imageJson);
        }
        if (ValidatorUtil.isEmpty(imageId)) {
            throw new ElephantException("文件转换默认插入影像失败");
        }
        // The chosen image id is published in the context so the caller can read it after this
        // method returns, even on the failure path.
        context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
        Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(EntityMeta.CompareImage.code(), imageId);
        if (ValidatorUtil.isEmpty(imageMap)) {
            throw new ElephantException("文件转换默认插入影像失败");
        }
        Image image = Image.fromOQSMap(imageMap);
        // Stays 0 when no virtual ticket is created; the deletes below are then called with the
        // list [0].
        Long virtualId = 0L;
        // A virtual ticket is created only when the file's transform scene is not one of these
        // three scenes.
        if(!Arrays.asList(
                        TransformScene.TRANS_ANT_ELEC.getCode(),
                        TransformScene.TRANS_LONG_IMG.getCode(),
                        TransformScene.TRANS_COMPARE_AUDIT.getCode())
                .contains(imageFile.getTransformScene())){
            virtualId = uploadService.saveTicketVirtual(image, imageId, EntityMeta.CompareTicketVirtual.code());
        }
        // Restores the real source, so the conversion service receives the uploaded file rather
        // than the placeholder.
        imageFile.setFileUrl(fileUrl);
        imageFile.setFileSuffix(fileSuffix);
        try {
            //新转换链路
            if (newTransForm(imageFile.getTenantId(), taskTypeEnum)) {
                return newSendRequest(imageFile, taskTypeEnum, pdfToLangImage);
            }
            // On the Melete channel a long-image request is not sent: the virtual ticket is
            // deleted and null is returned, so no task is queued.
            if (pdfToLangImage) {
                billImageTicketService.deleteTicketData(imageFile.getTenantId(), Arrays.asList(virtualId), EntityMeta.CompareTicketVirtual.code());
                return null;
            }
            return sendRequest(imageFile, taskTypeEnum);
        } catch (Exception e) {
            log.error("发起转换异常", e);
            //转换失败数据处理
            //虚拟券失败 - 删除处理
            billImageTicketService.deleteTicketData(imageFile.getTenantId(), Arrays.asList(virtualId), EntityMeta.CompareTicketVirtual.code());
            //正式券失败 - 附件处理中
            Map<String, Object> ticket = new HashMap<>();
            // The attachment ticket is tied to the image through this key, which holds the image
            // id.
            ticket.put("ticketOTMTicket.id", imageId);
            uploadService.saveTicketAttach(image, ticket, EntityMeta.CompareTicketAttachment.code());
            //影像文件状态更新
            JSONObject updateImageFile = new JSONObject();
            updateImageFile.put(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._3.getCode());
            imageFileService.updateImageFileById(imageFile.getId(), updateImageFile);
            //影像数据处理
            JSONObject updateImage = new JSONObject();
            updateImage.put(EntityMeta.Image.FILE_URL_HANDLE.code(), transformConfig.getTransformFailedUrl());
            updateImage.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._2.getCode());
            imageService.updateByParam(imageId, updateImage);
        }
        // Only reached after a failure, so null means either "failed" or, above, "long image on
        // the Melete channel"; callers get no task in both cases.
        return null;
    }

    /**
     * The checks run in order and the first match decides. OFD tasks always use Melete, then the
     * global switch, then the tenant list, then the ratio map. A tenant missing from all of them
     * stays on Melete.
     */
    private boolean newTransForm(Long tenantId, TaskTypeEnum taskTypeEnum) {
        if (taskTypeEnum == TaskTypeEnum.COMPARE_OFD_TRANSFORM) {
            return false;
        }
        if (newTransformAll) {
            return true;
        }
        if (newTransformTenantIds.contains(tenantId)) {
            return true;
        }
        if (MapUtils.isEmpty(newTransformTenantIdRatio)) {
            return false;
        }
        Double ratio = newTransformTenantIdRatio.get(tenantId);
        // Math.random() returns a value in [0, 1), so a ratio of 0.25 selects Tower for about one
        // call in four. A ratio of 0 never selects it, and 1 or more always does. Each call draws
        // again, so one tenant's files can be split across both channels.
        if (ratio != null) {
            return Math.random() < ratio;
        }
        return false;
    }

    /**
     * 发送转换请求-转换任务
     */
    private TaskQueueEntity sendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum) {

        // Stays empty unless a RuntimeException occurs; its message then goes into the sensor
        // record.
        String error = "";
        Long tenantId = (publicTenantId!=null && publicTenantId>0)?publicTenantId:imageFile.getTenantId();
        // The file's tenant code comes first, then the request context's. If both are blank, the
        // result is null and replace below throws NullPointerException before the try block, so no
        // sensor record is written and transform's failure handling runs.
        String tenantCode = StringUtils.firstNonBlank(imageFile.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
        // Fills the PaaS PDF callback template: {taskType} becomes the task type string and
        // {tenantCode} the code found above.
        String callbackUrl = systemPaasSettings.getPdfCallbackUrl().replace("{taskType}", taskTypeEnum.getType()).replace("{tenantCode}", tenantCode);
        // An empty response, so the finally block can read code and message even when an exception
        // comes before any service call.
        MeleteResponse meleteResponse = new MeleteResponse();
        try {
            switch (taskTypeEnum) {
                // The PDF and OFD branches build the same MeleteRequest and differ only in the
                // customerNo prefix and the service method; the file branch also needs a convert
                // type and sets dpi.
                case COMPARE_PDF_TRANSFORM:
                    MeleteRequest.MeleteRequestBuilder pdfBuilder = MeleteRequest.builder()
                            .title(String.valueOf(imageFile.getTenantId()))
                            .file(imageFile.getFileUrl())
                            .fileSuffix(imageFile.getFileSuffix())
                            .reserved(String.valueOf(imageFile.getId()))
                            .scene("0")
                            .callbackUrl(callbackUrl);
                    // In LOCAL mode the env system property is added; if that property is unset,
                    // String.format writes "null" as the suffix.
                    if (DeployMode.LOCAL.getCode().equals(deployMode)) {
                        pdfBuilder.customerNo(String.format("comparePdfTransform_%s", System.getProperty("env")));
                    }
                    // Bill code if it is not blank, otherwise the creator id as text; this value
                    // and the bill code are placed in MyThreadLocal just before the remote call.
                    String number = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
                    MyThreadLocal.setObject(imageFile.getTenantId(), number, imageFile.getBillCode());
                    meleteResponse = meleteService.sendPDFTranForm(tenantId, pdfBuilder.build());
                    break;
                case COMPARE_OFD_TRANSFORM:
                    MeleteRequest.MeleteRequestBuilder ofdBuilder = MeleteRequest.builder()
                            .title(String.valueOf(imageFile.getTenantId()))
                            .file(imageFile.getFileUrl())
                            .fileSuffix(imageFile.getFileSuffix())
                            .reserved(String.valueOf(imageFile.getId()))
                            .scene("0")
                            .callbackUrl(callbackUrl);
                    if (DeployMode.LOCAL.getCode().equals(deployMode)) {
                        ofdBuilder.customerNo(String.format("compareOfdTransform_%s", System.getProperty("env")));
                    }
                    String numberOfd = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
                    MyThreadLocal.setObject(imageFile.getTenantId(), numberOfd, imageFile.getBillCode());
                    meleteResponse = meleteService.sendOFDTranForm(tenantId, ofdBuilder.build());
                    break;
                case COMPARE_FILE_TRANSFORM:
                    // Maps the source suffix and target type to a Melete type code; an empty
                    // result means the pair is unsupported and the request is refused before
                    // sending.
                    Integer type = imageFileService.convertFileSuffixType(imageFile.getFileSuffix(), imageFile.getTransformType());
                    if (ValidatorUtil.isEmpty(type)) {
                        throw new ElephantException("【{}】不支持【{}】文件类型转换!", imageFile.getFileSuffix(), imageFile.getTransformType());
                    }
                    FileMeleteRequest.FileMeleteRequestBuilder fileBuilder = FileMeleteRequest.builder()
                            .title(String.valueOf(imageFile.getTenantId()))
                            .file(imageFile.getFileUrl())
                            .type(type)
                            .fileSuffix(imageFile.getFileSuffix())
                            .reserved(String.valueOf(imageFile.getId()))
                            .scene("0")
                            .callbackUrl(callbackUrl)
                            .dpi(512);
                    if (DeployMode.LOCAL.getCode().equals(deployMode)) {
                        fileBuilder.customerNo(String.format("compareFileTransform_%s", System.getProperty("env")));
                    }
                    String numberFile = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
                    MyThreadLocal.setObject(imageFile.getTenantId(), numberFile, imageFile.getBillCode());
                    meleteResponse = meleteService.sendFileTranForm(tenantId, fileBuilder.build());
                    break;
                default:
                    throw new ElephantException("未知的任务类型");
            }
            // Three checks follow in order (success flag, non-empty result, non-empty taskId).
            // Each one throws, so transform's catch marks the file as failed.
            if (!meleteResponse.isSuccess()) {
                throw new BusinessException("发起文件转换失败，message:{}", meleteResponse.getMessage());
            }
            // The result is serialized and parsed back into a JSONObject, so taskId can be read
            // whatever type getResult returns.
            JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));
            if (ValidatorUtil.isEmpty(result)) {
                throw new ElephantException("发起文件转换失败，没有返回结果：{}", meleteResponse.toString());
            }
            String taskId = result.getString("taskId");
            if (ValidatorUtil.isEmpty(taskId)) {
                throw new ElephantException("发起文件转换失败，billCode:{},ImageUrl:{}", imageFile.getBillCode(), imageFile.getFileUrl());
            }
            //影像文件状态
            JSONObject update = new JSONObject();
            update.put(EntityMeta.ImageFile.TASK_ID.code(), taskId);
            update.put(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._1.getCode());
            imageFileService.updateImageFileById(imageFile.getId(), update);
            //转换信息
            TaskQueueEntity taskQueue = new TaskQueueEntity();
            taskQueue.setTaskType(taskTypeEnum.getType());
            taskQueue.setTenantId(imageFile.getTenantId());
            taskQueue.setTaskId(taskId);
            taskQueue.setTargetId(imageFile.getId());
            taskQueue.setCreateUserId(imageFile.getCreateUserId());
            taskQueue.setCreateUserName(imageFile.getUpdateUserName());
            taskQueue.setCreateTime(new Date());
            return taskQueue;
        } catch (RuntimeException e) {
            error = e.getMessage();
            throw e;
        } finally {
            // Runs on success and on failure; "云识别" labels the Melete channel in the sensor
            // record.
            saveSensor(taskTypeEnum, imageFile, meleteResponse.getCode(), meleteResponse.getMessage(), imageFile.getTenantCode(), imageFile.getTenant(), "云识别", error);
        }
    }

    /**
     * The Tower version of sendRequest. It uses the same tenant code fallback, the same
     * null-on-blank behaviour for the callback and the same sensor logging, but it always uses the
     * file's own tenant id.
     */
    private TaskQueueEntity newSendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum, boolean pdfToLangImage) {
        String error = "";
        String tenantCode = StringUtils.firstNonBlank(imageFile.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
        // this.callbackUrl refers to the field; the local variable of the same name holds the
        // filled copy.
        String callbackUrl = this.callbackUrl.replace("{taskType}", taskTypeEnum.getType()).replace("{tenantCode}", tenantCode);
        //缓存响应结果
        TowerResponse<TowerFileTranFormResponse> towerResponse = new TowerResponse<>();
        //缓存发送请求
        TowerFileTranFormRequest.TowerFileTranFormRequestBuilder builder = TowerFileTranFormRequest.builder()
                .callBack(callbackUrl)
                .convertTimeOut(convertTimeOut)
                .destFileSuffix(imageFile.getTransformType())
                .fcsCustomData(String.valueOf(imageFile.getId()))
                .fileUrl(imageFile.getFileUrl())
                .srcFileSuffix(imageFile.getFileSuffix())
                .zoom(zoom);
        try {
            //转换类型
            Integer covertType = null;
            switch (taskTypeEnum) {
                case COMPARE_PDF_TRANSFORM:
                    covertType = pdfToImageConvertType;
                    // A long image is used when the tenant is listed or the caller's flag is set;
                    // otherwise the configured PDF-to-image type applies.
                    if (pdfToLongImageTenantIds.contains(imageFile.getTenantId()) || pdfToLangImage) {
                        covertType = ConvertTypeEnum._77.getCode();
                    }
                    builder.destFileSuffix(pdfToImageDestFileSuffix);
                    break;
                case COMPARE_FILE_TRANSFORM:
                    builder.paperType(-2);
                    // Acts as a support check here: an empty result throws before any request is
                    // sent, and the convert type itself is chosen from the target suffix below.
                    Integer type = imageFileService.convertFileSuffixType(imageFile.getFileSuffix(), imageFile.getTransformType());
                    if (ValidatorUtil.isEmpty(type)) {
                        throw new ElephantException("【{}】不支持【{}】文件类型转换!", imageFile.getFileSuffix(), imageFile.getTransformType());
                    }
                    // Example: target "PDF" or "pdf" uses officeToPdfConvertType; "jpg" or any
                    // other value uses officeToImageConvertType.
                    if (FileTypeEnum.PDF.getName().equalsIgnoreCase(imageFile.getTransformType())) {//转pdf
                        covertType = officeToPdfConvertType;
                    } else {//转图片
                        covertType = officeToImageConvertType;
                    }
                    break;
                default:
                    throw new ElephantException("未知的任务类型");
            }
            String number = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
            MyThreadLocal.setObject(imageFile.getTenantId(), number, imageFile.getBillCode());
            towerResponse = towerService.sendFileTranForm(imageFile.getTenantId(), covertType, imageFile.getCreateUserId(), 1, builder.build());
            // A failure flag or a missing result both throw, which sends transform into its
            // failure handling.
            if (!towerResponse.isSuccess()) {
                throw new ElephantException("发起文件转换失败，中台消息:{}", towerResponse.getMessage());
            }
            TowerFileTranFormResponse tranFormResponse = towerResponse.getResult();
            if (tranFormResponse == null) {
                throw new ElephantException("发起文件转换失败，没有返回结果");
            }
            log.info(JSONObject.toJSONString(towerResponse));
            //影像文件状态
            JSONObject update = new JSONObject();
            // Tower's convertId serves as the task id both on the file and in the returned task.
            update.put(EntityMeta.ImageFile.TASK_ID.code(), tranFormResponse.getConvertId());
            update.put(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._1.getCode());
            imageFileService.updateImageFileById(imageFile.getId(), update);
            //转换信息
            TaskQueueEntity taskQueue = new TaskQueueEntity();
            taskQueue.setTaskType(taskTypeEnum.getType());
            taskQueue.setTenantId(imageFile.getTenantId());
            taskQueue.setTaskId(tranFormResponse.getConvertId());
            taskQueue.setTargetId(imageFile.getId());
            taskQueue.setCreateUserId(imageFile.getCreateUserId());
            taskQueue.setCreateUserName(imageFile.getUpdateUserName());
            taskQueue.setCreateTime(new Date());
            return taskQueue;
        } catch (RuntimeException e) {
            error = e.getMessage();
            throw e;
        } finally {
            // "中台" labels the Tower channel in the sensor record; error holds a message only when
            // a RuntimeException occurred.
            saveSensor(taskTypeEnum, imageFile, towerResponse.getCode(), towerResponse.getMessage(), imageFile.getTenantCode(), imageFile.getTenant(), "中台", error);
        }
    }

    /**
     * 影像上传处理-不需要转换处理
     *
     * @param imageFile    影像文件
     * @param context 处理上下文
     */
    protected void notTransform(ImageFile imageFile, ProcessContext context) {
        // The same per-tenant config as in transform; here it supplies the display URL and flags
        // for files that are not converted.
        FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());
        // 判断是否需要转换，返回需要显示的影像地址
        Map<String, FileTransformInfo> fileTransformInfoMap = transformConfig.getFileMap();
        String defaultImageUrl = "";
        // The lookup uses the lower-cased suffix, so "PDF" matches the entry "pdf". A null suffix
        // throws NullPointerException here.
        if (ValidatorUtil.isNotEmpty(fileTransformInfoMap) && fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase()) != null) {
            FileTransformInfo config = fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase());
            // An isTransform value set by the caller is kept; the config only fills it in when
            // empty. The transform type and OCR flag below are always overwritten when an entry
            // exists.
            if(ValidatorUtil.isEmpty(imageFile.getIsTransform())){
                imageFile.setIsTransform(config.isTransform() ? YesNo._1.getCode() : YesNo._0.getCode());
            }
            imageFile.setTransformType(config.getTransformType());
            imageFile.setRequireOcrFlag(config.isRequireOcrFlag() ? RequireOcrFlagEnum.NEED.getCode().toString() : RequireOcrFlagEnum.NOT_NEED.getCode().toString());
            // Stays an empty string when the suffix has no config entry, and that empty URL is
            // passed to the image.
            defaultImageUrl = config.getDefaultImageUrl();
        }
        //插入影像文件
        Long imageFileId = imageFileService.saveImageFile(imageFile);
        if (null == imageFileId) {
            throw new ElephantException("文件不转换默认插入影像文件失败");
        }
        //插入影像
        JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, defaultImageUrl, false);
        Long imageId = plainEntityServiceWrapper.create(EntityMeta.CompareImage.code(), imageJson);
        if (null == imageId) {
            throw new ElephantException("文件不转换默认插入影像失败，影像文件ID:{}", imageFileId);
        }
        context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
        //插入单证
        ImageEntity imageEntity = imageService.selectOne(imageId);
        // Files without a bill code get an empty bill map, and the ticket is then saved with no
        // bill data.
        Map<String, Object> billMap = ValidatorUtil.isEmpty(imageEntity.getBillCode()) ? new HashMap<>() : billService.selectBillMapByCode(imageEntity.getTenantId(), imageEntity.getBillCode(), EntityMeta.CompareBaseBill.code());
        // The dispatcher picks the ImageFileService implementation for the image's tenant before
        // the attachment ticket is saved.
        Long ticketId = beanDispatcher
                .dispatch(imageEntity.getTenantId(), ImageFileService.class)
                .saveFileTicket(imageId, imageEntity, imageFile.getAttachmentName(), billMap, EntityMeta.CompareTicketAttachment.code());
        if (null == ticketId) {
            throw new ElephantException("文件不转换默认插入单证失败，影像ID:{}", imageId);
        }
        // The notice is only sent for images that belong to a bill; it goes to the websocket
        // notice queue with the tenant code as a header.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            //websocket 通知
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", imageEntity.getTenantId());
            mqMessage.put("source", "稽核文件不转换完成");
            mqMessage.put("createUserId", imageEntity.getCreateUserId());
            mqMessage.put("billCode", imageEntity.getBillCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", imageEntity.getTenantCode());
            rabbitmqUtils.sendByTopicExchange("compareWebsocketNoticeQueue", mqMessage, headers);
        }
    }

    /**
     * Publishes one conversion sensor event per request, and does nothing while sensorEnable is
     * false.
     */
    private void saveSensor(TaskTypeEnum taskTypeEnum, ImageFile imageFile, String code, String message, String tenantCode, String tenantName, String channel, String error) {
        if (!sensorEnable) {
            return;
        }
        // Uses the source's description when the code is known, otherwise the raw system origin
        // value.
        ImageSource imageSource = ImageSource.fromCode(imageFile.getSystemOrig());
        FileTransformSensorRecord fileTransformSensorRecord = FileTransformSensorRecord.builder()
                .imageSource(null != imageSource ? imageSource.getDesc() : imageFile.getSystemOrig())
                .fileType(taskTypeEnum.getName())//文件类型
                .tenantCode(tenantCode)//机构代码
                .tenantName(tenantName)//访问机构名称
                .channel(channel)//影像渠道
                .error(error)//转换错误原因
                .transformType(ValidatorUtil.isNotEmpty(imageFile.getTransformType()) ? imageFile.getTransformType() : "jpg")//转换目标类型
                .fileNum(1)//上传文件数量
                .imageStep(1)//流程节点
                .imageRequestTime(new Date())//请求时间
                .meleteCode(code)//code
                .meleteMessage(message)//message
                .build();
        // The event is attributed to the file's tenant and creator.
        imageSensorEvent.fileTransformEvent(fileTransformSensorRecord, imageFile.getTenantId(), imageFile.getCreateUserId(), imageFile.getCreateUserName());
    }
}
