/*
 * Starts file conversion for uploaded image files and creates the records that stand in for the
 * result while conversion runs. transform saves the image file if needed and reuses or creates an
 * image record showing the configured "transforming" placeholder URL. It may also create a virtual
 * ticket, then sends the conversion either to the Melete service (sendRequest) or to the Tower
 * service (newSendRequest). Both senders store the returned task id, set transform status 1 on the
 * image file and return a TaskQueueEntity for the caller, and both report a sensor record in a
 * finally block. If sending throws, transform attaches the image to a ticket and marks the file
 * and image as failed. notTransform builds the image file, image and ticket directly for files
 * that skip conversion.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.initiate;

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
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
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
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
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
 * Subclasses implementing TaskInitiate call transform or notTransform; the private helpers are
 * reachable only through those two methods.
 */
public abstract class AbstractTransFormInitiate implements TaskInitiate {

	private static final Logger log = LoggerFactory.getLogger(AbstractTransFormInitiate.class);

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
	 * Compared with DeployMode.LOCAL's code; when equal, legacy requests also carry a customerNo
	 * built from the "env" system property.
	 */
	@Value("${image.deployMode:SAAS}")
	private String deployMode;
	/**
	 * When positive, legacy Melete requests are sent under this tenant id instead of the file's
	 * own tenant; the default 0 keeps the file's tenant.
	 */
	@Value("${xforce.pass.publicTenantId:0}")
	private Long publicTenantId;

	// 是否全部新转换 true: 是  false
	@Value("${xforce.newTransform.all:false}")
	private boolean newTransformAll;

	// 使用新转换的租户id
	@Value("${xforce.newTransform.tenantIds:}")
	private List<Long> newTransformTenantIds;

	/**
	 * 新转换比例
	 * key:租户
	 * value:比例,比如:0.2
	 */
	@Value("#{${xforce.newTransform.tenantIdRatio:{}}}")
	private Map<Long, Double> newTransformTenantIdRatio;

	// 转换超时时间 s
	@Value("${xforce.newTransform.convertTimeOut:120}")
	private int convertTimeOut;

	// 转换参数 文件尺寸 默认为1.5
	@Value("${xforce.newTransform.zoom:1.5}")
	private float zoom;

	// pdf转图片方式
	@Value("${xforce.newTransform.pdfToImage:11}")
	private Integer pdfToImageConvertType;

	// pdf转图片格式
	@Value("${xforce.newTransform.pdfToImageDestFileSuffix:jpg}")
	private String pdfToImageDestFileSuffix;

	// 其他转pdf转换方式
	@Value("${xforce.newTransform.officeToPdf:3}")
	private Integer officeToPdfConvertType;

	// 其他转图片转换方式
	@Value("${xforce.newTransform.officeToImage:5}")
	private Integer officeToImageConvertType;

	/**
	 * Callback template for the Tower path; {taskType} and {tenantCode} are replaced per request.
	 * It has no default, so Spring cannot resolve this class until the property is set.
	 */
	@Value("${xforce.paas.ocrCallbackUrl}")
	private String callbackUrl;

	/**
	 * When false, saveSensor returns at once and no sensor event is published by either send path.
	 */
	@Value("${xforce.gen-tool.sensor.enable:false}")
	private Boolean sensorEnable;

	/**
	 * Tenants whose PDF conversions on the Tower path always use ConvertTypeEnum._77, the same
	 * type the per-call long-image flag selects.
	 */
	@Value("${xforce.newTransform.pdfToLongImage.tenantIds:}")
	private List<Long> pdfToLongImageTenantIds;

	/**
	 * 调用转换
	 */
	protected TaskQueueEntity transform(ImageFile imageFile, TaskTypeEnum taskTypeEnum, ProcessContext context) {

		// A preset id means the file was saved before; otherwise it is saved here and the
		// generated id is used from then on.
		Long imageFileId = imageFile.getId();

		if(imageFileId == null){
			imageFileId = imageFileService.saveImageFile(imageFile);
		}

		if(null == imageFileId){
			throw new ElephantException("文件转换默认插入影像文件失败");
		}

		// The id is written back because both send paths put it into the request (reserved or
		// fcsCustomData) and update the file by it.
		imageFile.setId(imageFileId);
		// 是否存在长图需求
		boolean pdfToLangImage = context.getBooleanValue("pdfToLangImage");

		// Per-tenant config supplying the transforming and failed placeholder URLs used below.
		FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());

		// 关联影像
		String fileUrl = imageFile.getFileUrl();
		// The real URL and suffix are kept so the file can point at the placeholder while image
		// records are built, then be restored before sending.
		String fileSuffix = imageFile.getFileSuffix();

		imageFile.setFileUrl(transformConfig.getTransformingUrl());
		imageFile.setFileSuffix(FileUtils.getFileSuffix(transformConfig.getTransformingUrl()));

		Long imageId;
		// Images already linked to this file are reused: a ticket-type image wins, otherwise the
		// first one. For example, [attachment 7, ticket 9] gives 9, and [attachment 7, attachment
		// 8] gives 7.
		List<ImageEntity> images = imageService.selectImagesByFileIds(Arrays.asList(imageFileId));
		if (CollectionUtils.isNotEmpty(images)) {
			imageId = images.stream().filter(image -> ImageTypeEnum.TICKET.getCode().equals(image.getImageType())).findFirst().map(BaseEntity::getId).orElse(
					images.get(0).getId()
			);
		} else {
			// No linked image yet, so one is built from the file with the transforming placeholder
			// URL and created.
			JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, transformConfig.getTransformingUrl(), true);
			imageId = plainEntityServiceWrapper.create(EntityMeta.Image.code(), imageJson);
		}


		if(ValidatorUtil.isEmpty(imageId)){
			throw new ElephantException("文件转换默认插入影像失败");
		}
		// Stored so the caller can read the image id from the context after this returns.
		context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
		//生成影像附件，保存默认影像信息到面单
		Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(EntityMeta.Image.code(), imageId);
		if(ValidatorUtil.isEmpty(imageMap)){
			throw new ElephantException("文件转换默认插入影像失败");
		}
		Image image = Image.fromOQSMap(imageMap);
		// Stays 0 for the three excluded scenes, since no virtual ticket is created for them.
		Long virtualId = 0L;
		if(!Arrays.asList(TransformScene.TRANS_ANT_ELEC.getCode(),TransformScene.TRANS_LONG_IMG.getCode(),
				TransformScene.TRANS_COMPARE_AUDIT.getCode()).contains(imageFile.getTransformScene())){
			//这些转换场景不生成空面单
			virtualId = uploadService.saveTicketVirtual(image, imageId, EntityMeta.TicketVirtual.code());

		}
		// Restores the real URL and suffix; the conversion request must carry the source file, not
		// the placeholder.
		imageFile.setFileUrl(fileUrl);
		imageFile.setFileSuffix(fileSuffix);
		try{
			if(newTransForm(imageFile.getTenantId(), taskTypeEnum)){
				return newSendRequest(imageFile, taskTypeEnum, pdfToLangImage);
			} else {
				// 长图需求不调用美乐
				if(pdfToLangImage){
					billImageTicketService.deleteTicketData(imageFile.getTenantId(), Arrays.asList(virtualId), EntityMeta.TicketVirtual.code());
					return null;
				} else{
					return sendRequest(imageFile, taskTypeEnum);
				}
			}

		}catch (Exception e){
			// Any exception from either sender is logged rather than rethrown; after deleting the
			// virtual ticket, control falls through to the failure handling below.
			log.error("发起转换异常", e);
			billImageTicketService.deleteTicketData(imageFile.getTenantId(), Arrays.asList(virtualId), EntityMeta.TicketVirtual.code());
		}
		//生成影像附件，保存默认影像信息到面单
		Map<String, Object> ticket = new HashMap<>();
		ticket.put("ticketOTMTicket.id", imageId);
		uploadService.saveTicketAttach(image, ticket, EntityMeta.TicketAttachment.code());

		JSONObject updateImageFile = new JSONObject();
		// Transform status 3 is the state this method writes when starting the conversion fails.
		updateImageFile.put(EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._3.getCode());
		imageFileService.updateImageFileById(imageFile.getId(), updateImageFile);

		// 更新记录
		JSONObject updateImage = new JSONObject();
		// The image now shows the failed placeholder with rec status 2; null tells the caller
		// there is no task to queue.
		updateImage.put(EntityMeta.Image.FILE_URL_HANDLE.code(), transformConfig.getTransformFailedUrl());
		updateImage.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._2.getCode());
		imageService.updateByParam(imageId,updateImage);
		return null;
	}

	//是否全部新转换 true: 是  false: 根据配置
	@SuppressWarnings("all")
	private boolean newTransForm(Long tenantId, TaskTypeEnum taskTypeEnum){

		if(taskTypeEnum == TaskTypeEnum.OFD_TRANSFORM){
			return false;
		}

		if(newTransformAll){
			return true;
		}

		if(newTransformTenantIds.contains(tenantId)){
			return true;
		}

		if(MapUtils.isEmpty(newTransformTenantIdRatio)){
			return false;
		}
		Double ratio = newTransformTenantIdRatio.get(tenantId);
		if(ratio != null){
			return Math.random() < ratio;
		}
		return false;
	}

	/**
	 * 文件转换对接美乐
	 */
	private TaskQueueEntity sendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum) {
		String error = "";
		// Tenant used for the Melete call only; the request title and MyThreadLocal still use the
		// file's own tenant.
		Long tenantId = publicTenantId != null && publicTenantId > 0 ? publicTenantId : imageFile.getTenantId();
		// Tenant code from the file, falling back to the request context; it fills the callback
		// template.
		String tenantCode = StringUtils.firstNonBlank(imageFile.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
		// The legacy callback template comes from the PAAS settings, not from the callbackUrl
		// property used on the Tower path.
		String callbackUrl = systemPaasSettings.getPdfCallbackUrl()
				.replace("{taskType}", taskTypeEnum.getType())
				.replace("{tenantCode}", tenantCode);
		MeleteResponse meleteResponse = null;
		try{
			switch (taskTypeEnum) {
				case PDF_TRANSFORM:
					// Every case sends the file URL and suffix, the tenant id as title and the
					// image file id as reserved, with scene "0".
					MeleteRequest.MeleteRequestBuilder pdfBuilder = MeleteRequest.builder()
							.title(String.valueOf(imageFile.getTenantId()))
							.file(imageFile.getFileUrl())
							.fileSuffix(imageFile.getFileSuffix())
							.reserved(String.valueOf(imageFile.getId()))
							.scene("0")
							.callbackUrl(callbackUrl);
					if(DeployMode.LOCAL.getCode().equals(deployMode)){
						pdfBuilder.customerNo(String.format("pdfTransform_%s", System.getProperty("env")));
					}
					// The bill code, or failing that the creator id, is stored in MyThreadLocal
					// with the tenant and bill code before the remote call.
					String number = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
					MyThreadLocal.setObject(imageFile.getTenantId(), number, imageFile.getBillCode());
					meleteResponse = meleteService.sendPDFTranForm(tenantId, pdfBuilder.build());
					break;

				case OFD_TRANSFORM:
					MeleteRequest.MeleteRequestBuilder ofdBuilder = MeleteRequest.builder()
							.title(String.valueOf(imageFile.getTenantId()))
							.file(imageFile.getFileUrl())
							.fileSuffix(imageFile.getFileSuffix())
							.reserved(String.valueOf(imageFile.getId()))
							.scene("0")
							.callbackUrl(callbackUrl);
					if(DeployMode.LOCAL.getCode().equals(deployMode)){
						ofdBuilder.customerNo(String.format("ofdTransform_%s", System.getProperty("env")));
					}
					String ofdNumber = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
					MyThreadLocal.setObject(imageFile.getTenantId(), ofdNumber, imageFile.getBillCode());
					meleteResponse = meleteService.sendOFDTranForm(tenantId, ofdBuilder.build());
					break;

				case FILE_TRANSFORM:
					// Maps the source suffix and target type to a type code; an empty result means
					// the pair is unsupported, and the request is rejected before sending.
					Integer type = imageFileService.convertFileSuffixType(imageFile.getFileSuffix(), imageFile.getTransformType());
					if(ValidatorUtil.isEmpty(type)){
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
					if(DeployMode.LOCAL.getCode().equals(deployMode)){
						fileBuilder.customerNo(String.format("fileTransform_%s", System.getProperty("env")));
					}
					String fileNumber = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
					MyThreadLocal.setObject(imageFile.getTenantId(), fileNumber, imageFile.getBillCode());
					meleteResponse = meleteService.sendFileTranForm(tenantId, fileBuilder.build());
					break;

				default:
					throw new ElephantException("未知的任务类型");
			}




			// Success needs three checks to pass: a successful response, a non-empty result and a
			// taskId inside it.
			if(!meleteResponse.isSuccess()){
				throw new BusinessException("发起文件转换失败，message:{}", meleteResponse.getMessage());
			}
			// The result is serialised and reparsed so taskId can be read whatever concrete type
			// getResult returns.
			JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));
			if(ValidatorUtil.isEmpty(result)){
				throw new ElephantException("发起文件转换失败，没有返回结果：{}",meleteResponse.toString());
			}
			String taskId = result.getString("taskId");
			if(ValidatorUtil.isEmpty(taskId)){
				throw new ElephantException("发起文件转换失败，billCode:{},ImageUrl:{}",imageFile.getBillCode(),imageFile.getFileUrl());
			}

			// On success the remote task id and transform status 1 are recorded on the image file,
			// together with the creator fields.
			JSONObject update = new JSONObject();
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.CREATE_USER_ID.code(), imageFile.getCreateUserId());
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.CREATE_USER_NAME.code(), imageFile.getCreateUserName());
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.TASK_ID.code(), taskId);
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._1.getCode());
			imageFileService.updateImageFileById(imageFile.getId(), update);

			// The queue entry links the remote task id to the image file id, so the callback can
			// later be matched to this file.
			TaskQueueEntity taskQueue = new TaskQueueEntity();
			taskQueue.setTaskType(taskTypeEnum.getType());
			taskQueue.setTenantId(imageFile.getTenantId());
			taskQueue.setTaskId(taskId);
			taskQueue.setTargetId(imageFile.getId());
			taskQueue.setCreateUserId(imageFile.getCreateUserId());
			taskQueue.setCreateUserName(imageFile.getUpdateUserName());
			taskQueue.setCreateTime(new Date());

			return taskQueue;
		}catch (RuntimeException e){
			// The message is kept for the sensor record and the exception rethrown, so transform's
			// catch runs the failure handling.
			error = e.getMessage();
			throw e;
		}finally {
			//保存传感器
			saveSensor(taskTypeEnum, imageFile,
					meleteResponse == null ? null : meleteResponse.getCode(),
					meleteResponse == null ? null : meleteResponse.getMessage(),
					imageFile.getTenantCode(), imageFile.getTenant(), "云识别", error);
		}
	}


	/** 新版 发起转换
	 * @param imageFile 影像
	 * @param taskTypeEnum 任务类型
	 * @return 任务
	 */
	private TaskQueueEntity newSendRequest(ImageFile imageFile, TaskTypeEnum taskTypeEnum, boolean pdfToLangImage) {
		String error = "";
		// Starts as an empty response so the finally block can read code and message even if the
		// send throws first.
		TowerResponse<TowerFileTranFormResponse> towerResponse = new TowerResponse<>();
		String tenantCode = StringUtils.firstNonBlank(imageFile.getTenantCode(), contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
		// Uses the callbackUrl property; the local variable shadows the field, hence the explicit
		// this.
		String callbackUrl = this.callbackUrl
				.replace("{taskType}", taskTypeEnum.getType())
				.replace("{tenantCode}", tenantCode);
		// Shared request fields; destFileSuffix starts as the file's transform type and is
		// replaced for PDF below.
		TowerFileTranFormRequest.TowerFileTranFormRequestBuilder builder = TowerFileTranFormRequest.builder()
				.callBack(callbackUrl)
				.convertTimeOut(convertTimeOut)
				.destFileSuffix(imageFile.getTransformType())
				.fcsCustomData(String.valueOf(imageFile.getId()))
				.fileUrl(imageFile.getFileUrl())
				.srcFileSuffix(imageFile.getFileSuffix())
				.zoom(zoom);
		try{
			Integer covertType = null;
			switch (taskTypeEnum){

				case PDF_TRANSFORM:
					// PDF starts from the configured type and switches to _77 for listed tenants
					// or when the context asks for long images; the output suffix comes from
					// config.
					covertType = pdfToImageConvertType;
					// 长图转换
					if(pdfToLongImageTenantIds.contains(imageFile.getTenantId()) || pdfToLangImage){
						covertType = ConvertTypeEnum._77.getCode();
					}
					builder.destFileSuffix(pdfToImageDestFileSuffix);
					break;

				case FILE_TRANSFORM:
					// The type code is checked only to reject unsupported pairs; on this path it
					// is not sent, and the convert type is chosen from the target.
					builder.paperType(-2);
					// 文件转换后，影像文件类型
					Integer type = imageFileService.convertFileSuffixType(imageFile.getFileSuffix(), imageFile.getTransformType());
					if(ValidatorUtil.isEmpty(type)){
						throw new ElephantException("【{}】不支持【{}】文件类型转换!", imageFile.getFileSuffix(), imageFile.getTransformType());
					}
					// A target of "PDF" in any case uses the office-to-PDF type; every other
					// target, such as "png", uses the office-to-image type.
					if(FileTypeEnum.PDF.getName().equalsIgnoreCase(imageFile.getTransformType())){
						covertType = officeToPdfConvertType;
					} else{
						covertType = officeToImageConvertType;
					}
					break;

				default:
					// OFD_TRANSFORM lands here too, but newTransForm never routes OFD to this
					// method.
					throw new ElephantException("未知的任务类型");
			}
			String number = StringUtils.firstNonBlank(imageFile.getBillCode(), String.valueOf(imageFile.getCreateUserId()));
			MyThreadLocal.setObject(imageFile.getTenantId(), number, imageFile.getBillCode());
			// Sent under the file's own tenant with the creator id; publicTenantId is not applied
			// here.
			towerResponse = towerService.sendFileTranForm(imageFile.getTenantId(), covertType, imageFile.getCreateUserId(), 1, builder.build());

			if(!towerResponse.isSuccess()){
				throw new ElephantException("发起文件转换失败，中台消息:{}", towerResponse.getMessage());
			}
			TowerFileTranFormResponse tranFormResponse = towerResponse.getResult();
			if(tranFormResponse == null){
				throw new ElephantException("发起文件转换失败，没有返回结果");
			}
			log.info(JSONObject.toJSONString(towerResponse));
			JSONObject update = new JSONObject();
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.CREATE_USER_ID.code(), imageFile.getCreateUserId());
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.CREATE_USER_NAME.code(), imageFile.getCreateUserName());
			// Tower's convertId serves as the task id on both the image file and the queue entry.
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.TASK_ID.code(), tranFormResponse.getConvertId());
			update.put(com.calnelor.imagesaas.metadata.EntityMeta.ImageFile.TRANSFORM_STATUS.code(), TransformStatus._1.getCode());
			imageFileService.updateImageFileById(imageFile.getId(), update);

			TaskQueueEntity taskQueue = new TaskQueueEntity();
			taskQueue.setTaskType(taskTypeEnum.getType());
			taskQueue.setTenantId(imageFile.getTenantId());
			taskQueue.setTaskId(tranFormResponse.getConvertId());
			taskQueue.setTargetId(imageFile.getId());
			taskQueue.setCreateUserId(imageFile.getCreateUserId());
			taskQueue.setCreateUserName(imageFile.getUpdateUserName());
			taskQueue.setCreateTime(new Date());

			return taskQueue;
		}catch (RuntimeException e){
			error = e.getMessage();
			throw e;
		}finally {
			//保存传感器
			saveSensor(taskTypeEnum, imageFile, towerResponse.getCode(), towerResponse.getMessage(),
					imageFile.getTenantCode(), imageFile.getTenant(), "中台", error);
		}
	}

	/**
	 * 不转换 直接默认插入图片
	 */
	protected void notTransform(ImageFile imageFile, ProcessContext context){

		// The file map is keyed by lower-case suffix, so "PDF" looks up "pdf". With no entry, the
		// defaults stay as they are.
		FileTransformTypeConfig transformConfig = imageFileService.getFileTransformTypeConfig(imageFile.getTenantId());
		Map<String, FileTransformInfo> fileTransformInfoMap = transformConfig.getFileMap();
		String defaultImageUrl = "";
		if(ValidatorUtil.isNotEmpty(fileTransformInfoMap) && fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase()) != null){
			FileTransformInfo config = fileTransformInfoMap.get(imageFile.getFileSuffix().toLowerCase());

			// 如果前没有赋值，才赋值
			if(ValidatorUtil.isEmpty(imageFile.getIsTransform())){
				imageFile.setIsTransform(config.isTransform() ? YesNo._1.getCode(): YesNo._0.getCode());
			}
			imageFile.setTransformType(config.getTransformType());
			imageFile.setRequireOcrFlag(config.isRequireOcrFlag() ? RequireOcrFlagEnum.NEED.getCode().toString():
					RequireOcrFlagEnum.NOT_NEED.getCode().toString());
			defaultImageUrl = config.getDefaultImageUrl();
		}
		// Unlike transform, this always saves a new image file and never reuses an id.
		Long imageFileId = imageFileService.saveImageFile(imageFile);
		if(null == imageFileId){
			throw new ElephantException("文件不转换默认插入影像文件失败");
		}

		// Passes false where transform passes true, and uses the configured default image URL
		// instead of the transforming placeholder.
		JSONObject imageJson = imageFileService.initFileImageAttachment(imageFileId, imageFile, defaultImageUrl, false);
		//生成影像附件，保存默认影像信息到面单
		Long imageId = plainEntityServiceWrapper.create(EntityMeta.Image.code(), imageJson);
		if(null == imageId){
			throw new ElephantException("文件不转换默认插入影像失败，影像文件ID:{}", imageFileId);
		}
		context.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);

		// 生成面单 图片类型纯图片面单
		ImageEntity imageEntity = imageService.selectOne(imageId);

		// Bill data is looked up only when the image has a bill code; otherwise an empty map is
		// passed.
		Map<String, Object> billMap = ValidatorUtil.isEmpty(imageEntity.getBillCode())
				? new HashMap<>() : billService.selectBillMapByCode(imageEntity.getTenantId(), imageEntity.getBillCode(), EntityMeta.BaseBill.code());
		// The ImageFileService used here is resolved per tenant through BeanDispatcher rather than
		// the injected field.
		Long ticketId = beanDispatcher.dispatch(imageEntity.getTenantId(), ImageFileService.class).saveFileTicket(imageId,
				imageEntity, imageFile.getAttachmentName(), billMap, EntityMeta.TicketAttachment.code());

		if(null == ticketId){
			throw new ElephantException("文件不转换默认插入单证失败，影像ID:{}", imageId);
		}

		// mq 文件不转换完成
		// 关联面单
		if(ValidatorUtil.isNotEmpty(imageEntity.getBillCode())){
			JSONObject mqMessage = new JSONObject();
			mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
			mqMessage.put("tenantId", imageEntity.getTenantId());
			mqMessage.put("source", "文件不转换完成");
			mqMessage.put("createUserId", imageEntity.getCreateUserId());
			mqMessage.put("billCode", imageEntity.getBillCode());

			Map<String, Object> headers = new HashMap<>();
			headers.put("tenantCode", imageEntity.getTenantCode());

			// Published on the topic exchange with "websocketNoticeQueue" as the target and the
			// tenant code as a header.
			rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
		}
	}

	// 保存传感器记录
	private void saveSensor(TaskTypeEnum taskTypeEnum, ImageFile imageFile, String code, String meleteMsg,
							String tenantCode, String tenantName, String channel, String error){
		if(!sensorEnable){
			return;
		}
		// The source description is used when the code is known; otherwise the raw system-origin
		// value is recorded.
		ImageSource imageSource = ImageSource.fromCode(imageFile.getSystemOrig());
		FileTransformSensorRecord fileTransformSensorRecord = FileTransformSensorRecord.builder()
				.imageSource(null != imageSource ? imageSource.getDesc(): imageFile.getSystemOrig())
				.fileType(taskTypeEnum.getName())
				.tenantCode(tenantCode)
				.tenantName(tenantName)
				.channel(channel)
				.error(error)
				.transformType(ValidatorUtil.isNotEmpty(imageFile.getTransformType()) ? imageFile.getTransformType() : "jpg")
				.fileNum(1)
				.imageStep(1)
				.imageRequestTime(new Date())
				.meleteCode(code)
				.meleteMessage(meleteMsg)
				.build();
		// Published with the file's tenant and creator, whichever tenant the request was sent
		// under.
		imageSensorEvent.fileTransformEvent(fileTransformSensorRecord, imageFile.getTenantId(), imageFile.getCreateUserId(), imageFile.getCreateUserName());
	}

}
