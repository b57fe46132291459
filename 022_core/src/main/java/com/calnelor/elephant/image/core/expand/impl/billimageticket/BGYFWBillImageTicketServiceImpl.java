/*
 * Tenant-specific variant of the default bill image ticket service, picked through the Dispatch
 * annotation's tenant code, that overrides the submit gate, the saving of recognition results and
 * the consecutive-number, legal-person and duplicate checks. Recognition results flow from
 * insertOrUpdateRecogInfo through saveTicketData, which merges each recognised item into a new or
 * existing ticket, then back through a reload, detail save, PDF verification, an optional verify
 * task and a message on the exception warning queue. The check methods return or append message
 * text. The three fields are set by the constructor; every other service and utility used here is
 * inherited.
 */
package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskVerifyContext;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Dispatch(tenantCode = "BGYFW")
public class BGYFWBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl {

	private final TicketSupport ticketSupport;
	private final TicketService ticketService;
	private final TaskQueueService taskQueueService;

	/**
	 * Runs its checks in a fixed order: unconverted image files, unrecognised images, uncalculated
	 * tickets, then the bill row. The first failure returns false with a message that embeds the
	 * bill code. Only a bill whose calculate status is complete and whose data status is
	 * to-be-submitted, already submitted, pending-hang or returned yields (true, "").
	 */
	@Override
	public Tuple2<Boolean,String> checkCommit(Long tenantId, String billCode) {
		Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
		if (noFinishTransformCount > 0) {
			logger.info("billCode:{}下的影像文件未完成转换", billCode);
			return new Tuple2(false,billCode+"下的影像文件未完成转换");
		}
		Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
		if (noFinishRecCount > 0) {
			logger.info("billCode:{}下的影像未完成计算", billCode);
			return new Tuple2(false,billCode+"下的影像未完成计算");
		}

		Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
		if (noFinishCalculateTicket > 0) {
			logger.info("billCode:{}下的单证未完成计算", billCode);
			return new Tuple2(false,billCode+"下的单证未完成计算");
		}

		// The bill lookup comes after the three count queries, so an unknown bill code is still
		// counted first and is reported as missing only when all counts are zero.
		BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
		if (ValidatorUtil.isEmpty(baseBillEntity)) {
			logger.info("billCode:{} baseBillEntity is not found", billCode);
			return new Tuple2(false,"未查询到该单据号:" + billCode);
		}
		if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
			logger.info("billCode:{}未完成计算", billCode);
			return new Tuple2(false,billCode + "未完成计算");
		}
		// Already-submitted and returned bills pass here as well, so a bill can go through this
		// gate again after a first submission.
		if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) && !BillDataStatusEnum.BEEN_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())
				&& !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())
				&& !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())  ) {
			logger.info("billCode:{}非待提交、暂挂起、已退回或已提交状态不可提交", billCode);
			return new Tuple2(false,billCode + "非待提交、暂挂起、已退回或已提交状态不可提交");
		}
		return new Tuple2(true, "");
	}



	/**
	 * When isMore is YES, the image's single ticketMany record is written before the individual
	 * tickets. Each recognised item is then saved, reloaded, detailed, PDF-verified, optionally
	 * sent for verification and queued for exception warning checks.
	 */
	@Override
	public void insertOrUpdateRecogInfo(TicketRecogBean recogBean) {

		// 处理一图多票场景数据
		if (YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore())) {
			insertTicketManyData(recogBean);
		}

		// An empty or absent recognition list is replaced by one placeholder ticketAttachment
		// item, so every call still saves at least one ticket for the image.
		if (CollectionUtils.isEmpty(recogBean.getRecogList())) {
			Map<String, Object> map = Maps.newHashMap();
			map.put("entityCode", "ticketAttachment");
			recogBean.setRecogList(Arrays.asList(map));
		}
		recogBean.getRecogList().forEach(r -> {
			// Items without an entityCode fall back to ticketAttachment, the same code used by the
			// placeholder above.
			String entityCode = r.get("entityCode") != null ? r.get("entityCode").toString() : "ticketAttachment";
			Long ticketId = saveTicketData(r, entityCode, recogBean);
			// Returning inside the lambda skips only this item; the remaining items are still
			// processed.
			if (null == ticketId) {
				return;
			}

			// 查询单证数据
			Map<String, Object> entityMap = ticketService.selectByTicketCode(entityCode, ticketId);
			//保存详情
			saveTicketDetail(r, entityMap, recogBean);
			// Verification runs on the freshly reloaded map, so it sees the merged stored and
			// recognised values rather than only the raw item.
			ticketFacade.pdfVerify(entityMap);
			// The setting is read once per item and defaults to false when the tenant has not
			// configured it.
			boolean isSupport = configSettingsService.select(recogBean.getTenantId(), "ticket_auto_send_verify", Boolean.class, Boolean.FALSE);
			// 根据配置判断是否发起验真
			if(isSupport){
				ProcessContext context = ProcessContext.context().put(TaskVerifyContext.builder()
						.tenantId(recogBean.getTenantId()).ticketMap(entityMap)
						.userId(recogBean.getScanUserId()).userName(recogBean.getScanUserName()).build());
				// A failure to start verification is logged and swallowed, so the warning-queue
				// message below is still sent and later items still run.
				try {
					taskQueueService.initiate(TaskTypeEnum.VERIFY, context);
				}catch (Exception e){
					logger.error("发起验真失败",e);
				}
			}

			//单证加入异常预警检查队列
			Map<String,Object> paramMap = Maps.newHashMap();
			// This message is sent for every saved ticket, whether or not verification was
			// started; the tenant code header is resolved from the tenant id.
			paramMap.put("ticketId",ticketId);
			paramMap.put("ticketCode",entityCode);
			paramMap.put("source", "识别结果保存计算单证");
			paramMap.put("sourceType", "1");
			Map<String, Object> headers = new HashMap<>();
			headers.put("tenantCode",multiOQSUtil.getTenantCodeByTenantId(recogBean.getTenantId()));
			rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);

		});
	}


	/**
	 * Builds the ticket from the item's recogJson, reuses an existing ticket when the duplicate
	 * check finds one, saves it and returns the id from addTicketByCode. The recogJson object is
	 * the item's own, so the scan_time and other fields added here stay on the item map as well.
	 */
	private Long saveTicketData(Map<String, Object> ticketInfo, String ticketCode, TicketRecogBean recogBean) {

		JSONObject recogJson = ticketInfo.get("recogJson") != null ? (JSONObject) ticketInfo.get("recogJson") : new JSONObject();
		recogJson.put("scan_time", System.currentTimeMillis());
		// 增加处理发票类型数据
		if(ValidatorUtil.isEmpty(recogJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code()))){
			InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
			if(null != invoiceTypeEnum){
				recogJson.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
			}
		}
		// 处理发票状态
		if (ValidatorUtil.isNotEmpty(recogBean.getIsPublic()) && recogBean.getIsPublic().equals(2)) {
			recogJson.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
		}
		Long ticketId = null;
		boolean isMore = YesOrNoEnum.YES.getCode().equals(recogBean.getIsMore());
		// The repeat fields come from the tenant's ticket_repeat_field dictionary item for this
		// ticket code. When several stored tickets match, only the first one's id is reused, so
		// the save becomes an update of that ticket.
		String configField = configDictionaryService.selectItem(recogBean.getTenantId(), "ticket_repeat_field", ticketCode);
		List<Map<String, Object>> itemList = ticketService.isCheckRepeatTicketData(ticketCode, recogBean.getImageId(), recogBean.getTenantId(), recogJson, configField, isMore);
		if (!CollectionUtils.isEmpty(itemList)) {
			ticketId = Long.valueOf(itemList.get(0).get("id").toString());
		}

		Map<String, Object> entityMap = Maps.newHashMap();
		// 如果 不是新建那么， 查 进 map
		if (null != ticketId && ticketId > 0L) {
			entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
		}

		if (null != recogJson && recogJson.size() > 0) {
			entityMap.putAll(recogJson);
		}

		// The add flag is set before saving, while ticketId is still null for a new ticket or the
		// matched id for an update.
		super.handleTicketAddFlag(entityMap, ticketCode, ticketId, recogBean);
		ticketId = ticketService.addTicketByCode(entityMap, ticketCode, ticketId , recogBean);
		// 保存专票信息
		String invoiceNo = MapUtils.getString(ticketInfo, EntityMeta.Ticket.INVOICE_NO.code());
		if (ValidatorUtil.isNotEmpty(invoiceNo)) {
			Optional<JSONObject> disOptional = recogBean.getDiscernObjs().stream()
					.filter(p -> StringUtils.equals(invoiceNo, p.getString("invoiceNo"))).findAny();
			if (disOptional.isPresent()) {
				ticketSupport.saveSpecialInvoiceToUltraman(ticketId, recogBean.getTenantId(), disOptional.get());
			}
		}
		return ticketId;
	}

	/**
	 * Keeps one ticketMany record per image. The first record found for the image id is reused,
	 * together with its id, so repeated calls update it instead of adding another.
	 */
	private void insertTicketManyData(TicketRecogBean recogBean) {
		List<Map<String, Object>> mapList = ticketService.selectTicketByImageID(recogBean.getImageId(), "ticketMany");
		Map<String, Object> entityMap = Maps.newHashMap();
		Long ticketID = null;
		if (!CollectionUtils.isEmpty(mapList)) {
			entityMap = mapList.get(0);
			ticketID = Long.valueOf(mapList.get(0).get("id").toString());
		}
		// The image number is the count of tickets recognised on the image. An absent recognition
		// list counts as zero.
		entityMap.put("image_num", null == recogBean.getRecogList() ? 0 : recogBean.getRecogList().size());
		// The check status goes back to not-checked on every save, even when the record already
		// existed.
		entityMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());

		// Header fields are copied from the first recognised item only. Some of its keys feed two
		// columns, and the image id is written from the bean, not from the item.
		if (ValidatorUtil.isNotEmpty(recogBean.getRecogList())) {
			Map<String, Object> recogJson = recogBean.getRecogList().get(0);
			entityMap.put("bill_entity_code", recogJson.get("bill_entity_code"));
			entityMap.put("bill_type_code", recogJson.get("bill_entity_code"));
			entityMap.put("serial_number", recogJson.get("serial_number"));
			entityMap.put("system_orig", recogJson.get("image_source"));
			entityMap.put("system_source", recogJson.get("image_source"));
			entityMap.put("bill_code", recogJson.get("bill_code"));
			entityMap.put("billOTMTicket.id", recogJson.get("billOTMImage.id"));
			entityMap.put("create_user_code", recogJson.get("create_user_code"));
			entityMap.put("imageOTMTicket.id", recogBean.getImageId());
			entityMap.put("org_id", recogJson.get("org_id"));
			entityMap.put("org_code", recogJson.get("org_code"));
			entityMap.put("org_name", recogJson.get("org_name"));
		}

		// 处理发票状态
		if (ValidatorUtil.isNotEmpty(recogBean.getIsPublic()) && recogBean.getIsPublic().equals(2)) {
			entityMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
		}
		// A null ticketID, meaning no record was found above, makes addTicketByCode create the
		// record.
		ticketService.addTicketByCode(entityMap, "ticketMany", ticketID ,recogBean);
	}



	/**
	 * Returns an empty string unless the ticket has a bill code, that bill exists, its bill use
	 * equals 30302 and the invoice type is one of the six listed. Only then does it look for
	 * neighbouring invoice numbers, passing on the bill's creator for the message.
	 */
	@Override
	public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {
		String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
		if (ValidatorUtil.isEmpty(billCode)) {
			return "";
		}
		//查询单据信息
		BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
		if (ValidatorUtil.isEmpty(baseBillEntity)) {
			return "";
		}
		//单据不等于30302
		if (!"30302".equals(baseBillEntity.getBillUse())) {
			return "";
		}
		//票种不在指定范围内
		String invoiceType = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
		if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode(), InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CZ.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)) {
			return "";
		}
		return handleTicketConsecutiveNumber(tenantId, ticketJson, billCode, baseBillEntity.getBillCreateUser());
	}


	/**
	 * 查询连号
	 *
	 * @param tenantId         租户id
	 * @param ticketJson       单证json
	 * @param billCode         单据号
	 * @param billCreateUserId 提单人
	 * @return 连号消息
	 */
	private String handleTicketConsecutiveNumber(Long tenantId, JSONObject ticketJson, String billCode, String billCreateUserId) {
		// Example: invoiceNo "00012345" has length 8, so the neighbours are 12344 and 12346, which
		// the formatter pads to "00012344" and "00012346". Equal minimum and maximum integer
		// digits keep the leading zeros, so the strings compare equal to stored numbers of the
		// same width.
		String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
		String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
		if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(billCode) || !ValidatorUtil.isNumber(invoiceNo)) {
			return "";
		}
		BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
		BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
		BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
		logger.info("连号查询，发票号码：{},前：{}，后：{}", invoiceNo, intUpInvoiceNo, intDownInvoiceNo);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);//不使用分组分隔符
		nf.setMaximumIntegerDigits(invoiceNo.length());//保留的最大位数
		nf.setMinimumIntegerDigits(invoiceNo.length());//保留的最小位数
		String upInvoiceNo = nf.format(intUpInvoiceNo);
		String downInvoiceNo = nf.format(intDownInvoiceNo);
		String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
		// The search is limited to the same tenant, invoice code and bill code, and it runs on the
		// current ticket's entity code, so neighbours on other bills or in other ticket entities
		// are not reported.
		RequestBuilder requestBuilder = new RequestBuilder()
				.field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
				.field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.in, Arrays.asList(upInvoiceNo, downInvoiceNo))
				.field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode)
				.field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
		ConditionQueryRequest queryRequest = requestBuilder.build();

		List<Map<String, Object>> upInvoiceNoMaps = ticketService.selectByCondition(ticketCode, queryRequest);
		if (ValidatorUtil.isEmpty(upInvoiceNoMaps)) {
			return "";
		}
		// 判断是否触发连号关联单证重算
		// 如果该字段值为true或为空，关联单证发起重算；
		// 如果该字段值为false，不发起关联重算
		Boolean isPushJoin = ValidatorUtil.isNotEmpty(ticketJson.getBoolean("isPushJoin")) ? ticketJson.getBoolean("isPushJoin") : true;
		// 上下游关联重算
		if (Boolean.TRUE.equals(isPushJoin)) {
			upInvoiceNoMaps.forEach(map -> {
				Map<String,Object> paramMap = Maps.newHashMap();
				paramMap.put("ticketId", map.get(EntityMeta.Ticket.ID.code()));
				paramMap.put("ticketCode", map.get(EntityMeta.Ticket.TICKET_CODE.code()));
				paramMap.put("source", "连号关联发起重算");
				// Each neighbour is queued with isPushJoin false. When that value reaches this
				// method in ticketJson, the neighbour's own check finds this ticket but sends no
				// further recalculation messages.
				paramMap.put("isPushJoin", false);
				Map<String, Object> headers = new HashMap<>();
				headers.put("tenantCode",multiOQSUtil.getTenantCodeByTenantId(tenantId));
				rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap,headers);
			});
		}
		StringBuffer buffer = new StringBuffer();
		// One fragment is appended per neighbour found. Each one names the current bill code and
		// creator, so two neighbours give the same sentence twice.
		upInvoiceNoMaps.forEach(map -> {
			buffer.append("发票连号：").append("与【单据号：").append(billCode).append("，提单人：").append(billCreateUserId).append("】连号;");
		});

		return buffer.toString();
	}




	/**
	 * Spring uses this single constructor to inject the three fields; the inherited services are
	 * not set here.
	 */
	public BGYFWBillImageTicketServiceImpl(TicketSupport ticketSupport, TicketService ticketService, TaskQueueService taskQueueService) {
		this.ticketSupport = ticketSupport;
		this.ticketService = ticketService;
		this.taskQueueService = taskQueueService;
	}

	/**
	 * Appends a message to exceBuffer or warnBuffer only when the tenant enables
	 * ticket_is_check_legalperson, which defaults to false. A null dictionaryMap is rebuilt from
	 * ticket_check_content, keyed by item code with the first duplicate kept.
	 */
	@Override
	public void checkLegalPerson(Long tenantId, String ticketCode, JSONObject entityJson, Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {
		// 查询法人主数据配置
		boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, Boolean.FALSE);
		if (!isSupport) {
			return;
		}
		Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
		if(null == dictionaryMap){
			List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
			newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode,a ->a,(k1,k2)->k1));
		}
		// 按票种取检查配置
		String newTicketCode = entityJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
		if(null != newDictionaryMap && newDictionaryMap.get(newTicketCode) != null){
			ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
			if(!dictionaryItem.isCheckLegal()){
				return;
			}
			String taxNum = "";
			if(entityJson.get("purchaser_tax_no") != null){
				taxNum = entityJson.get("purchaser_tax_no").toString();
			}
			String taxNumName = "";
			if(entityJson.get("purchaser_name") != null){
				taxNumName = entityJson.get("purchaser_name").toString();
			}
			// 购方名称和税号均为空，不触发
			if(ValidatorUtil.isEmpty(taxNum)&&ValidatorUtil.isEmpty(taxNumName)){
				return;
			}
			// 非公司且税号为空，不触发
			if(!taxNumName.contains("公司")&&ValidatorUtil.isEmpty(taxNum)){
				return;
			}
			try {
				// 法人主数据判断
				boolean isExist = verifyUtils.checkLegalPerson(tenantId,taxNum,taxNumName);
				// 存在不触发，除此之外都触发
				if(isExist){
					return;
				}
			}catch (Exception e){
				logger.error("法人主数据检测异常",e);
				// 全局等级判断
				if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
					exceBuffer.append("法人主数据检测异常;");
				} else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
					warnBuffer.append("法人主数据检测异常;");
				}
				return;
			}
			// A purchaser not found in the legal-person master data gets the item's configured
			// remark, routed by the same level rule as above.
			if(YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())){
				exceBuffer.append(dictionaryItem.getLegalRemark());
			} else if(YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())){
				warnBuffer.append(dictionaryItem.getLegalRemark());
			}
			return;
		}
		return;
	}

	/**
	 * Returns null unless isRepeat is set and not NO and the repeat tag is non-empty. Otherwise it
	 * lists other tickets with the same repeat tag that were scanned strictly before this one.
	 */
	@Override
	public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId) {
		if (null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) || StringHelp.safeIsEmpty(repeatTag)) {
			return null;
		}
		List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectNotSelfBillTicketRelation(repeatTag, ticketId);

		BillTicketRelationEntity self = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
		// Only relations scanned earlier than this ticket are kept. For scans at t1 < t2 < t3, the
		// t3 ticket lists t1 and t2, while the t1 ticket gets null.
		relationEntityList = relationEntityList.stream().filter(billTicketRelationEntity -> self.getScanCreateTime().after(billTicketRelationEntity.getScanCreateTime()))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(relationEntityList)) {
			return null;
		}
		List<String> billCodeList = relationEntityList.stream().map(BillTicketRelationEntity::getBillCode).collect(Collectors.toList());
		// Maps bill code to settlement number; if the query returns the same bill code twice, the
		// later row wins.
		Map<String, String> billMap = ValidatorUtil.isNotEmpty(billCodeList) ?  baseBillService.selectBillDataByBillCodes(tenantId,billCodeList).stream().collect(HashMap::new,(m,v)->{m.put(v.getBillCode(),v.getSettlementNo());},HashMap::putAll) : new HashMap<>();

		StringBuffer buffer = new StringBuffer();
		relationEntityList.forEach(r -> {
			String settlementNo = billMap.get(r.getBillCode());
			// A bill with no settlement number is shown as "-" so the message keeps its shape.
			if(ValidatorUtil.isEmpty(settlementNo)){
				settlementNo = "-";
			}
			buffer.append("发票同单据号：").append(settlementNo).append("、扫描人：").append(r.getRepeatUserName()).append(" 重复;");
		});
		return buffer.toString();

	}
}
