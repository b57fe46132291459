/*
 * Saves the form data of one ticket, either editing an existing ticket (operateType 0) or creating
 * a new ticket on an image (operateType 1). check validates the request fields that each operation
 * needs. process builds one JSON record from the form, user and time stamps and verification
 * fields, then updates the row in place, re-creates it under a new ticket code, or inserts it.
 * Only after a write that succeeds does it start the follow-up work: PDF verification, image type
 * and hook recalculation, cleanup of the repeat and reuse groups the old ticket belonged to,
 * exception and warning recomputation, and a queue message when no bill code is given.
 */
package com.calnelor.elephant.image.controller.ticket.process.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Carries tenant code CQP for the Dispatch annotation and overrides the default save process with
 * checks and steps specific to that tenant.
 */
@Dispatch( tenantCode = "CQP")
@Service
public class CQPSaveTicketDataProcess extends DefaultSaveTicketDataProcess {

	@Autowired
	private TicketService ticketService;

	@Autowired
	private BaseBillService baseBillService;

	@Autowired
	private ImageService imageService;

	@Autowired
	private ConfigDictionaryService configDictionaryService;

	@Autowired
	private BillImageTicketService billImageTicketService;

	@Autowired
	private DroolsService droolsService;

	@Autowired
	private RabbitmqUtils rabbitmqUtils;

	@Autowired
	private BillTicketRelationService billTicketRelationService;

	@Autowired
	private BillTicketReuseService billTicketReuseService;

	@Autowired
	private ImageFileService imageFileService;

	@Autowired
	private TicketSupport ticketSupport;

	/**
	 * Defaults to true when the property is absent; while true, setUserInfo decides is_replace
	 * with a local rule instead of calling droolsService.
	 */
	@Value("${image.closeDrools:true}")
	private boolean closeDrools;

	@Autowired
	private TicketFacade ticketFacade;

	/**
	 * In this class it is used only to run the delete-then-insert of a ticket type change as one
	 * transaction.
	 */
	@Autowired
	private EntityServiceWrapper entityService;

	/**
	 * The parent checks run first. operateType must be 0 (edit) or 1 (add), so a value of 2 is
	 * rejected. An edit needs both parTicketId and subTicketId, an add needs imageId, and both
	 * need ticketCode.
	 */
	@Override
	protected void check(SaveTicketDataRequest request) throws ValidationException {
		super.check(request);
		if (ValidatorUtil.isEmpty(request.getOperateType())){
			throw new ValidationException("操作类型【operateType】不能为空");
		}
		if (!Constants.NUMBER_ZERO.equals(request.getOperateType()) && !Constants.NUMBER_ONE.equals(request.getOperateType())) {
			throw new ValidationException("操作类型【operateType】传参有误：1-新增,0-修改");
		}
		if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
			if (ValidatorUtil.isEmpty(request.getParTicketId())) {
				throw new ValidationException("父单证ID【parTicketId】不能为空");
			}
			if (ValidatorUtil.isEmpty(request.getSubTicketId())) {
				throw new ValidationException("子单证ID【subTicketId】不能为空");
			}
		}
		if (Constants.NUMBER_ONE.equals(request.getOperateType()) && ValidatorUtil.isEmpty(request.getImageId())) {
			throw new ValidationException("影像ID【imageId】不能为空");
		}
		if (ValidatorUtil.isEmpty(request.getTicketCode())) {
			throw new ValidationException("单证code【ticketCode】不能为空");
		}
	}

	/**
	 * Failed responses are returned for a missing image, a missing original ticket, a stale check
	 * status, a repeat conflict or a blocked multi-ticket type change. Any exception in the main
	 * block becomes a failed response that carries its message, and a count of 0 gives a "nothing
	 * saved" failure.
	 */
	@Override
	protected CommonResponse<Boolean> process(SaveTicketDataRequest request) throws RuntimeException {
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		if (null == authorizedUser) {
			throw new ValidationException("获取用户信息为空，请重新登陆");
		}
		// Holds the rows updated, or 1 when a new id was created; post-processing runs only when
		// it is above 0.
		int count = 0;
		// Both ids start as the request ids and are replaced by the new id whenever a row is
		// created, so every later step targets the row that exists now.
		Long preTicketId = request.getParTicketId();
		Long subTicketId = request.getSubTicketId();
		Long imageId = null;
		boolean isUpdateType = false;
		boolean isUpdateInvoiceType = false;
		String origTicketCode = "";
		String repeatTag = "";
		String reuseTag = "";
		String oldInvoiceType = "";
		try {
			JSONObject jsonObject = new JSONObject();
			if (!StringHelp.safeIsEmpty(request.getFormData())) {
				jsonObject = JSONObject.parseObject(request.getFormData());
			}
			jsonObject = this.setUserInfo(authorizedUser, request, jsonObject);
			// The image id comes from the JSON: for an edit it is whatever the form carries, and
			// for an add setUserInfo has just copied the request imageId into it.
			ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), jsonObject.getLong(EntityMeta.Ticket.IMAGE_ID.code()));
			if(null == imageEntity){
				return CommonResponse.failed("影像数据不存在.");
			}
			ImageFile imageFile = null;
			// The image file is loaded only when fileId is positive; otherwise null is passed on
			// to processTicketSourceFile.
			if(null != imageEntity.getFileId() && imageEntity.getFileId() > 0) {
				imageFile = imageFileService.selectOne(imageEntity.getFileId());
			}
			if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
				this.checkDataResource(authorizedUser.getTenantId(), request);
				TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getParTicketId());
				if (null == ticketEntity) {
					return CommonResponse.failed("没有找到原单证数据.");
				}
				// Rejects the edit when the form carries a check_status that differs from the
				// stored one, so a status that changed after the form was loaded is not
				// overwritten.
				if (ValidatorUtil.isNotEmpty(jsonObject.getInteger(EntityMeta.Ticket.CHECK_STATUS.code())) && !Objects.equals(ticketEntity.getCheckStatus(), jsonObject.getInteger(EntityMeta.Ticket.CHECK_STATUS.code()))) {
					return CommonResponse.failed("验真状态已更新，请重试.");
				}
				// Compares the stored invoice_type of the sub ticket with the submitted one. If no
				// stored row is found, oldInvoiceType stays "", so a non-empty submitted type
				// counts as a change.
				Map<String, Object> sourceTicketMap = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
				if(ValidatorUtil.isNotEmpty(sourceTicketMap)){
					oldInvoiceType = String.valueOf(sourceTicketMap.get("invoice_type"));
				}
				JSONObject invoiceTypeJson = JSONObject.parseObject(request.getFormData());
				if(!oldInvoiceType.equals(invoiceTypeJson.getString("invoice_type"))){
					isUpdateInvoiceType = true;
				}
				// The repeat check runs only for non-public tickets and sees the stored fields
				// overlaid with the submitted form, so it judges the values as they will be after
				// the save.
				if (YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
					JSONObject checkJson = new JSONObject();
					checkJson.putAll(BeanUtils.convertJSON(ticketEntity));
					if (!StringHelp.safeIsEmpty(request.getFormData())) {
						checkJson.putAll(JSONObject.parseObject(request.getFormData()));
					}
					String repeatInfo = billImageTicketService.checkTicketRepeat(ticketEntity.getTicketCode(), ticketEntity, checkJson, authorizedUser.getTenantId());
					if (ValidatorUtil.isNotEmpty(repeatInfo)) {
						return CommonResponse.failed(repeatInfo);
					}
				}
				if (this.checkManyUpdate(ticketEntity, request.getTicketCode())) {
					return CommonResponse.failed("多票包含其他影像数据，不允许修改类型.");
				}
				// A different ticket code means a type change. Unless the new code is the
				// attachment code, the ticketOTMTicket.id link is set to 0.
				if (!request.getTicketCode().equals(ticketEntity.getTicketCode())) {
					isUpdateType = true;
					origTicketCode = ticketEntity.getTicketCode();
					if (!EntityMeta.TicketAttachment.code().equals(request.getTicketCode())) {
						jsonObject.put("ticketOTMTicket.id", 0L);
					}
				}
				// The submitted check_status is dropped, so only checkVerifyStatus can put a
				// status into the saved record.
				jsonObject.remove("check_status");
				this.checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType, isUpdateInvoiceType);
				super.processTicketSourceFile(imageFile, jsonObject);
				super.checkAmount(jsonObject);
				// In-place edit: the repeat recalculation after an invoice number change only logs
				// a failure and does not stop the save. The repeat, exception, warning, sheet and
				// check-task fields are then removed so the form cannot overwrite them.
				if (!isUpdateType) {
					try{
						JSONObject formData = JSONObject.parseObject(request.getFormData());
						this.checkRepeatTicket(authorizedUser.getTenantId(), formData, ticketEntity, subTicketId);
					}catch (Exception e){
						logger.info("编辑后计算关系异常");
					}
					jsonObject.remove("is_repeat");
					jsonObject.remove("repeat_tag");
					jsonObject.remove("is_exception");
					jsonObject.remove("exception_status");
					jsonObject.remove("exception_info");
					jsonObject.remove("warning_info");
					jsonObject.remove("is_exist_sheet");
					jsonObject.remove("check_task_id");
					// Updates the sub ticket row in the table of the original ticket code, since
					// the code is unchanged on this path.
					count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
				} else {
					// A type change deletes the old row and inserts a new one under the new ticket
					// code, so the id changes. The original create_time is captured first and
					// written back afterwards, so the ticket keeps its creation time. Delete and
					// insert run in one entity transaction: a failed insert restores the old row.
					Long createTime = jsonObject.getLong("create_time");
					final JSONObject ticketJson = jsonObject;
					// Any ValidationException thrown inside the lambda aborts the transaction and
					// reaches the outer catch as a failed response.
					Long id = entityService.transactionalExecute(() -> {
						// Removes the base ticket row by parTicketId; zero rows deleted means the
						// original is gone, and the save is aborted.
						int num = ticketService.deleteTicketByCode("ticket", request.getParTicketId());
						if(num == 0){
							throw new ValidationException("原单证删除失败，请重新操作.");
						}
						// The new row gets a new id, so the old ticket's relation and reuse
						// records are deleted and the new record starts with no repeat or reuse
						// tags.
						this.clearRepeatReuse(ticketJson, request.getSubTicketId(), ticketEntity.getTicketCode());
						ticketJson.remove("id");
						Long newId = ticketService.insertInheritTicketByCode(request.getTicketCode(), ticketJson);
						if(null == newId){
							throw new ValidationException("单证保存失败，请检查.");
						}
						return newId;
					}).get();
					preTicketId = id;
					subTicketId = id;
					count = id > 0 ? 1 : 0;
					if(count > 0) {
						Map<String, Object> updateMap = Maps.newHashMap();
						updateMap.put("create_time", createTime);
						ticketService.updateTicketByParam(preTicketId, "ticket", updateMap);
					}
				}
				// Values taken from the original ticket for the steps after the save: imageId for
				// the image recalculations, and the old repeat and reuse tags so checkOtherTicket
				// can update the groups the ticket left.
				imageId = ticketEntity.getImageId();
				repeatTag = ticketEntity.getRepeatTag();
				reuseTag = ticketEntity.getReuseTag();
				// The consecutive-number check runs after the write and uses the submitted
				// invoice_no.
				super.checkTicketConsecutiveNumber(authorizedUser.getTenantId(), jsonObject.getString(EntityMeta.Ticket.INVOICE_NO.code()), ticketEntity, isUpdateType);
			}
			// Add path: is_public and batch_no are inherited from the image. With a bill code, the
			// bill must exist, and the ticket is hooked to it with hook time, bill source system
			// and bill id.
			if (Constants.NUMBER_ONE.equals(request.getOperateType())) {
				jsonObject.put("is_public", imageEntity.getIsPublic());
				jsonObject.put("batch_no", imageEntity.getBatchNo());
				if (null != request.getBillCode()) {
					BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
					if (null == billEntity) {
						return CommonResponse.failed("新增单据数据不存在，无法挂接.");
					}
					jsonObject.put("bill_code", billEntity.getBillCode());
					jsonObject.put("is_hooked", YesOrNoEnum.YES.getCode());
					jsonObject.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
					jsonObject.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), billEntity.getSystemOrig());
					jsonObject.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), billEntity.getId());
				}
				// Passes isUpdateType true and no ticket id, so the status of a new ticket comes
				// from the dictionary alone, with no comparison against a stored row.
				this.checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), null, null, true, isUpdateInvoiceType);
				// Drops any id from the form so the insert creates a new one.
				jsonObject.remove("id");
				Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
				if(null == id){
					return CommonResponse.failed("单证保存失败，请检查.");
				}
				preTicketId = id;
				subTicketId = id;
				count = id > 0 ? 1 : 0;
				imageId = request.getImageId();
			}
		} catch (Exception e) {
			return CommonResponse.failed("保存异常：" + e.getMessage());
		}
		logger.info("====updateCount:{}", count);
		if (count > 0){
			// Reloads the saved row by the request ticket code and the current subTicketId, which
			// is the new id after a type change or an insert.
			Map<String, Object> entityMap = ticketService.selectByTicketCode(request.getTicketCode(), subTicketId);
			ticketFacade.pdfVerify(entityMap);
			this.isSendVerify(subTicketId, request.getTicketCode(), authorizedUser);
			// preTicketId is the new id when a row was created, so the repeat and reuse recompute
			// for a hook runs against the row that exists.
			this.updateCheckBillImage(authorizedUser.getTenantId(), request.getBillCode(), imageId, request.getTicketCode(), origTicketCode, isUpdateType, preTicketId);
			checkOtherTicket(repeatTag, reuseTag);
			if(imageId != null){
				billImageTicketService.updateManyExceWarnData(imageId);
				billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), imageId);
			}
			billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), request.getBillCode());
			// The exception and warning recompute is queued only when no bill code is given, with
			// the tenant code in the message headers.
			if(StringHelp.safeIsEmpty(request.getBillCode())) {
				Map<String, Object> paramMap = Maps.newHashMap();
				paramMap.put("ticketId", subTicketId);
				paramMap.put("ticketCode", request.getTicketCode());
				paramMap.put("source", "编辑单证保存后重算单证");
				Map<String, Object> headers = new HashMap<>();
				headers.put("tenantCode", authorizedUser.getTenantCode());
				rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
			}

			return CommonResponse.ok("保存成功", true);
		}
		return CommonResponse.failed("无记录保存成功");
	}

	/**
	 * Returns true only when a "ticketMany" ticket is being changed to another code while its
	 * image holds more than one ticket. An image with 3 tickets blocks the change; an image with 1
	 * allows it.
	 */
	private boolean checkManyUpdate(TicketEntity entity, String updateTicketCode){
		if("ticketMany".equals(entity.getTicketCode()) && !"ticketMany".equals(updateTicketCode)){
			List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(entity.getImageId());
			if(!CollectionUtils.isEmpty(entityList) && entityList.size() > 1){
				return true;
			}
		}
		return false;
	}

	/**
	 * Works only for tickets flagged as repeats and returns false when the stored sub ticket is
	 * missing or when invoice_no and invoice_code both match the stored values. Otherwise, for
	 * example stored 0001 and submitted 0002, it recomputes repeat and reuse for the image as a
	 * DELETE and refreshes the bill's recognition info.
	 */
	@Override
	protected boolean checkRepeatTicket(Long tenantId, JSONObject formData, TicketEntity ticketEntity, Long subTicketId){
		if(!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())) {
			return false;
		}
		Map<String, Object> sourceTicket = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
		if(ValidatorUtil.isEmpty(sourceTicket)){
			return false;
		}
		if(formData.getString("invoice_no").equals(StringHelp.safeToString(ticketEntity.getInvoiceNo())) && formData.getString("invoice_code").equals(StringHelp.safeToString(ticketEntity.getInvoiceCode()))){
			return false;
		}
		billImageTicketService.checkTicketRepeatAndReuse(tenantId, Arrays.asList(ticketEntity.getImageId()), OperateEnum.DELETE, ticketEntity.getBillCode());
		billImageTicketService.updateRecogBillInfo(tenantId, ticketEntity.getBillCode());
		return true;
	}

	/**
	 * An edit stamps the update fields. An add stamps the create and scan fields with one shared
	 * timestamp, plus tenant, image and any geometry given. Labels are joined with commas, so [5,
	 * 9] becomes "5,9"; an empty list writes "", which clears the labels.
	 */
	private JSONObject setUserInfo(IAuthorizedUser authorizedUser, SaveTicketDataRequest request, JSONObject jsonObject){
		jsonObject.put("ticket_code", request.getTicketCode());
		if(Constants.NUMBER_ZERO.equals(request.getOperateType())){
			jsonObject.put("update_time", System.currentTimeMillis());
			jsonObject.put("update_user_id", authorizedUser.getId());
			jsonObject.put("update_user_name", authorizedUser.getUsername());
		}else{
			long ccurrentTime = System.currentTimeMillis();
			jsonObject.put("create_time", ccurrentTime);
			jsonObject.put("create_user_id", authorizedUser.getId());
			jsonObject.put("create_user_name", authorizedUser.getUsername());
			jsonObject.put("scan_user_id", authorizedUser.getId());
			jsonObject.put("scan_user_name", authorizedUser.getUsername());
			jsonObject.put("scan_time", ccurrentTime);
			jsonObject.put("tenant_id", authorizedUser.getTenantId());
			jsonObject.put("image_id", request.getImageId());
			if (null != request.getXPoint()) {
				jsonObject.put("x_point", request.getXPoint());
			}
			if (null != request.getYPoint()) {
				jsonObject.put("y_point", request.getYPoint());
			}
			if (null != request.getWidth()) {
				jsonObject.put("width", request.getWidth());
			}
			if (null != request.getHeight()) {
				jsonObject.put("height", request.getHeight());
			}
		}
		if(ValidatorUtil.isNotEmpty(request.getLabelIdList())){
			jsonObject.put("systemLabel.id", request.getLabelIdList().stream().map(r -> r.toString()).collect(Collectors.joining(",")));
		}else{
			jsonObject.put("systemLabel.id", "");
		}
		boolean isReplace = false;
		String sellerTaxNo = jsonObject.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
		// The local rule sets is_replace only for the invoice ticket code when the seller tax
		// number contains "DK"; otherwise droolsService decides.
		if(closeDrools){
			isReplace = EntityMeta.TicketInvoice.code().equals(request.getTicketCode()) && ValidatorUtil.isNotEmpty(sellerTaxNo) && sellerTaxNo.contains("DK");

		}else{
			isReplace = droolsService.checkTicketIsReplace(authorizedUser.getTenantId(), jsonObject);
		}
		if(isReplace){
			jsonObject.put("is_replace", YesOrNoEnum.YES.getCode());
		}else{
			jsonObject.put("is_replace", YesOrNoEnum.NO.getCode());
		}
		// getCompanyNo is overridden below with an empty body, so this call changes nothing here.
		this.getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);
		super.handleInvoiceType(request, jsonObject);
		super.removeField(request.getTicketCode(), jsonObject);
		// invoice_type is read after handleInvoiceType and removeField have run. QC and QS types
		// get the fixed invoice code shown.
		String invoiceType = jsonObject.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
		if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
			jsonObject.put(EntityMeta.Ticket.INVOICE_CODE.code(), "全电发票");
		}
		if(ValidatorUtil.isNotEmpty(request.getSpecialInvoiceFlag())){
			jsonObject.put(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code(), request.getSpecialInvoiceFlag());
		}
		return jsonObject;
	}

	/**
	 * Does nothing without an image id. ticketSupport fills the image update and reports whether
	 * levels need resetting, and checkImageModify may add further fields.
	 */
	private void updateCheckBillImage(Long tenantId, String billCode, Long imageId, String ticketCode, String origTicketCode, boolean isUpdateType, Long preTicketId) {
		if(null == imageId){
			return;
		}
		JSONObject update = new JSONObject();
		boolean isLevel = ticketSupport.updateImageTypeWhenAttach(update, isUpdateType, ticketCode, origTicketCode);
		super.checkImageModify(tenantId, imageId, update);
		if(update.size() > 0){
			update.put("id", imageId);
			boolean success = imageService.updateImageSelective(JSONObject.parseObject(update.toString(), ImageEntity.class));
			// Levels are reset only when the image write succeeded, a reset was requested and a
			// bill code exists. In every other case, including an empty update, repeat and reuse
			// are recomputed for preTicketId as a HOOK.
			if(success && isLevel && !StringHelp.safeIsEmpty(billCode)){
				billImageTicketService.resetLevel(tenantId, billCode);
			}else{
				billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
			}
		}else{
			billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
		}
	}

	/**
	 * Dictionary items are keyed by item code, and for duplicate codes the first item wins. The
	 * item is looked up by the record's invoice_type; when none is found, the status becomes
	 * NOT_CHECK.
	 */
	private void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId, Integer checkStatus, boolean isUpdateType, boolean isUpdateInvoiceType) {
		Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
		List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
		if (!CollectionUtils.isEmpty(dictionaryItemList)) {
			dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
		}
		String newTicketCode = orgEntity.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
		ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
		if (null == dictionaryItem) {
			this.setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
			return;
		}
		// On a type or invoice type change, the item must allow verification and its SpEL
		// expression, if it has one, must return true. The expression sees the form JSON as #obj
		// and the invoice detail list as #details.
		if (isUpdateType || isUpdateInvoiceType) {
			if (!dictionaryItem.isCheckVerify()) {
				this.setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
				return;
			}
			if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())) {
				ExpressionParser parser = new SpelExpressionParser();
				EvaluationContext context = new StandardEvaluationContext();
				context.setVariable("obj", orgEntity);
				context.setVariable("details", super.getInvoiceDetailList(ticketId, ticketCode));
				boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
				if (!verifyExpression) {
					this.setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
					return;
				}
			}
			JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
			if (null != jsonArray && jsonArray.size() >= 0) {
				this.setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
			} else {
				this.setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
			}
		} else {
			// Without a type change, a ticket stored as NOT_CHECK keeps that status and none of
			// the check fields are written.
			if(ValidatorUtil.isNotEmpty(checkStatus) && CheckStatusEnum.NOT_CHECK.getCode().equals(checkStatus)){
				return;
			}
			JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
			if (null != jsonArray && jsonArray.size() >= 0) {
				Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
				if (null == entityMap) {
					return;
				}
				// Counts the verify fields whose form and stored values differ, including a stored
				// value that the form leaves empty. With field invoice_no, stored 0001 and
				// submitted 0002, count is 1 and the status resets to DEFAULT; with count 0 the
				// status is left alone.
				int count = 0;
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String filed = object.getString("orgField");
					if (ValidatorUtil.isNotEmpty(orgEntity.getString(filed)) && !orgEntity.getString(filed).equals(Objects.toString(entityMap.get(filed), null))) {
						count++;
					}else if (ValidatorUtil.isNotEmpty(entityMap.get(filed)) && !entityMap.get(filed).toString().equals(orgEntity.getString(filed))){
						count++;
					}
				}
				if(count == 0){
					return;
				}
				this.setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
			}
		}
	}

	/**
	 * Clears the task, the user id (set to 0) and the user name along with setting status and
	 * remark, so no earlier verification result stays attached to the new status.
	 */
	private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark) {
		orgEntity.put("check_status", checkStatus);
		orgEntity.put("check_remark", remark);
		orgEntity.put("check_task_id", "");
		orgEntity.put("check_user_id", 0L);
		orgEntity.put("check_user_name", "");
	}

	/**
	 * Deletes the ticket's relation and reuse records and resets the repeat and reuse flags and
	 * tags in the record about to be inserted.
	 */
	private void clearRepeatReuse(JSONObject jsonObject, Long ticketId, String ticketCode){
		billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
		billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
		jsonObject.put("is_repeat", YesOrNoEnum.NO.getCode());
		jsonObject.put("repeat_tag", "");
		jsonObject.put("is_reuse", YesOrNoEnum.NO.getCode());
		jsonObject.put("reuse_tag", "");
	}

	/**
	 * Handles the groups the edited ticket belonged to. A tag left with a single ticket is
	 * dissolved: its record is deleted and its flags and tag are cleared. Every remaining member,
	 * that one included, is then sent a recompute message.
	 */
	private void checkOtherTicket(String repeatTag, String reuseTag){
		if(!StringHelp.safeIsEmpty(repeatTag)) {
			List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
			if (!CollectionUtils.isEmpty(relationEntityList)) {
				if (relationEntityList.size() == 1) {
					billTicketRelationService.deleteBillTicketRelation(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode());
					Map<String, Object> update = Maps.newHashMap();
					update.put("is_repeat", YesOrNoEnum.NO.getCode());
					update.put("repeat_tag", "");
					ticketService.updateTicketByParam(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode(), update);
				}
				relationEntityList.forEach(r -> billImageTicketService.sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证重复"));
			}
		}
		if(!StringHelp.safeIsEmpty(reuseTag)) {
			List<BillTicketReuse> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
			if (!CollectionUtils.isEmpty(reuseEntities)) {
				if (reuseEntities.size() == 1) {
					billTicketReuseService.deleteBillTicketReuse(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode());
					Map<String, Object> update = Maps.newHashMap();
					update.put("is_reuse", YesOrNoEnum.NO.getCode());
					update.put("reuse_tag", "");
					ticketService.updateTicketByParam(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode(), update);
				}
				reuseEntities.forEach(r -> billImageTicketService.sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证复用"));
			}
		}
	}

	/**
	 * Empty override, so the isSendVerify call in process has no effect for this tenant.
	 */
	@Override
	protected void isSendVerify(Long ticketId, String ticketCode, IAuthorizedUser authorizedUser) {
	}

	/**
	 * Empty override: this tenant adds no company number to the record.
	 */
	@Override
	protected void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {

	}
}
