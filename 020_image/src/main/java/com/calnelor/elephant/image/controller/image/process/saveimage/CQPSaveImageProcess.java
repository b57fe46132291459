/*
 * Validates a batch of scanned images, groups them under bill codes and attaches each group to an
 * existing bill; the class is tagged with tenant code CQP. process counts the distinct raw bill
 * codes, dtoMap groups the images, billMap loads the matching bills, billFilter runs six filters,
 * and saveImages persists what is left and updates each bill. Each filter removes the groups it
 * rejects from the two shared maps in place, so their order decides which reason a group is
 * reported under. message joins the filter results into the reply text and, when anything was
 * filtered, also notifies the current user.
 */
package com.calnelor.elephant.image.controller.image.process.saveimage;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "CQP")
@Service
public class CQPSaveImageProcess extends DefaultSaveImageProcess {

	/**
	 * Marker looked for inside a grouped bill code; scanFilter rejects codes containing it as
	 * repeats within the same scan batch and strips it from the code shown in the message.
	 */
	private static final String REPEAT_BILL = "[REPEAT_BILL]";

	@Autowired
	private ImageService imageService;
	@Autowired
	private BaseBillService baseBillService;
	@Autowired
	private NotificationUtils notificationUtils;
	@Autowired
	private ConfigSettingsService configSettingsService;
	@Autowired
	private RabbitmqUtils rabbitmqUtils;

	/**
	 * Runs the parent checks first, then requires a non-empty entity list, the request-level
	 * public flag set to YES, and seven fields on every image; the first failure throws
	 * ValidationException with its message.
	 */
	@Override
	protected void check(SaveImageRequest request) throws ValidationException {
		super.check(request);
		checkEmpty(request.getEntities(), "操作对象不能为空");
		if(!YesOrNoEnum.YES.getCode().equals(request.getIsPublic())) {
			throw new ValidationException("只能上传公共影像");
		}
		for(ImageDTO entity : request.getEntities()) {
			checkEmpty(entity.getImageCategory(), "影像目录不能为空");
			checkEmpty(entity.getImageSource(), "来源不能为空");
			checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
			checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
			checkEmpty(entity.getFileType(), "原始文件类型不能为空");
			checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
			checkEmpty(entity.getIsPublic(), "是否公共上传不能为空");
		}
	}

	@Override
	protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
		// Counted from the raw request codes before dtoMap runs, because dtoMap overwrites every
		// entity's bill code (uncoded ones get the carried-over code or "-") and maps codes
		// through the split regexes; e.g. codes A, A, blank, B give 2.
		long billCount = request.getEntities().stream().filter(dto -> ValidatorUtil.isNotEmpty(dto.getBillCode())).map(r -> r.getBillCode()).distinct().count();
		Map<String, List<ImageDTO>> dtoMap = dtoMap(request.getEntities());
		Map<String, BaseBillEntity> billMap = billMap(dtoMap);
		// Must run before saveImages: it removes rejected groups from dtoMap and billMap, and
		// saveImages reads a bill for every remaining key.
		List<Tuple2<Integer, String>> billFilter = billFilter(dtoMap, billMap);
		List<Long> imageIds = saveImages(dtoMap, billMap);
		String message = message(billFilter, billCount);
		return CommonResponse.ok(message, imageIds);
	}

	private Map<String, List<ImageDTO>> dtoMap(List<ImageDTO> entities) {
		Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
		// Carried across iterations: an image with no bill code joins the group of the last coded
		// image before it, and images before any coded image fall under "-", which coverFilter
		// later rejects. E.g. codes A, blank, blank, B, blank yield A with 3 images and B with 2.
		String billCode = "-";	// 兼容编码为空时
		// Optional tenant setting holding comma-separated regexes; when it is empty, codes are
		// used unchanged.
		String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
		for(ImageDTO entity : entities) {
			if(ValidatorUtil.isNotEmpty(entity.getBillCode())) {
				billCode = entity.getBillCode();
				// A coded image is treated as the bill cover: it needs no OCR and is marked as
				// recognised and calculated.
				entity.setImageType(ImageTypeEnum.BILL.getCode());
				entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
				entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
				entity.setCalculateStatus(YesOrNoEnum.YES.getCode());
				if(ValidatorUtil.isNotEmpty(regexSplit)) {
					// Patterns are tried in order and only the first that matches is used; its
					// capture group 1 becomes the grouping code, so each pattern needs at least
					// one group. If none match, the raw code is kept.
					for(String reg : regexSplit.split(",")) {
						Pattern pattern = Pattern.compile(reg);
						Matcher matcher = pattern.matcher(billCode);
						if(matcher.find()) {
							billCode = matcher.group(1);
							break;
						}
					}
				}
			}else {
				// Images without a code are pages that still need OCR and are not yet recognised.
				entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
				entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
			}
			if(!dtoMap.containsKey(billCode)) {
				dtoMap.put(billCode, new ArrayList<>());
			}
			dtoMap.get(billCode).add(entity);
			// Written back so every image carries its group key, which saveImages later groups on
			// through the bill_code JSON key.
			entity.setBillCode(billCode);
		}
		return dtoMap;
	}

	private Map<String, BaseBillEntity> billMap(Map<String, List<ImageDTO>> dtoMap){
		List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
		// Returns an empty map without querying when there are no codes.
		if(ValidatorUtil.isEmpty(billCodes)) {
			return new HashMap<>();
		}
		Map<String, BaseBillEntity> billMap = new HashMap<>();
		long tenantId = UserInfoHolder.get().getTenantId();
		// Each bill found for the current tenant is indexed by code, and its org fields and bill
		// type code are copied onto every image of its group; codes with no bill stay absent from
		// billMap, which noExistFilter relies on.
		baseBillService.selectBillDataByBillCodes(tenantId, billCodes).forEach(bill -> {
			billMap.put(bill.getBillCode(), bill);
			dtoMap.get(bill.getBillCode()).forEach(dto -> {
				dto.setOrgId(bill.getOrgId());
				dto.setOrgCode(bill.getOrgCode());
				dto.setOrgName(bill.getOrgName());
				dto.setBillEntityCode(bill.getBillTypeCode());
			});
		});
		return billMap;
	}

	private List<Tuple2<Integer, String>> billFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		// Filters run in this fixed order and each removes the groups it rejects, so later filters
		// never see them; each returns its intercepted count and message text.
		List<Tuple2<Integer, String>> billFilter = new ArrayList<>();
		// 与同批次扫描的单据重复
		billFilter.add(scanFilter(dtoMap, billMap));
		// 无封面的单据
		billFilter.add(coverFilter(dtoMap, billMap));
		// 不存在的单据
		billFilter.add(noExistFilter(dtoMap, billMap));
		// 被退回
		billFilter.add(returnFilter(dtoMap, billMap));
		// 已作废
		billFilter.add(invalidFilter(dtoMap, billMap));
		// 与已绑定过影像的单据重复
		billFilter.add(repeatFilter(dtoMap, billMap));
		return billFilter;
	}

	private Tuple2<Integer, String> scanFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		StringBuilder sb = new StringBuilder();
		List<String> billCodes = dtoMap.keySet().stream().filter(code -> ValidatorUtil.isNotEmpty(code)).filter(code -> code.contains(REPEAT_BILL)).collect(Collectors.toList());
		billCodes.forEach(code -> {
			String repeatBillCode = code.replace(REPEAT_BILL, "");
			// remove returns the removed group, so the reported image count is that group's size;
			// billMap is left as is.
			sb.append("业务单号").append(repeatBillCode).append("挂接了").append(dtoMap.remove(code).size()).append("张影像，与同批次扫描的单据重复;\n");
		});
		if(billCodes.size() > 0) {
			return new Tuple2<>(billCodes.size(), sb.toString());
		}
		return new Tuple2<>(0, "");
	}

	private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		// Only the "-" group, i.e. images scanned before any coded cover. It is returned with a
		// count of 0, so message shows its text without counting it as an intercepted bill.
		if(!dtoMap.containsKey("-")) {
			return new Tuple2<>(0, "");
		}
		int count = dtoMap.remove("-").size();
		if(count > 0) {
			return new Tuple2<>(0, String.format("共有%s张无封面的影像，不可上传，请检查是否有封面;\n", count));
		}
		return new Tuple2<>(0, "");
	}

	private Tuple2<Integer, String> noExistFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		if(ValidatorUtil.isEmpty(dtoMap)) {
			return new Tuple2<>(0, "");
		}
		List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
		if(ValidatorUtil.isEmpty(billCodes)) {
			return new Tuple2<>(0, "");
		}
		// What remains are codes that have images but no bill for this tenant; they are dropped
		// from dtoMap and reported, counting one per code.
		billMap.keySet().forEach(billCode -> billCodes.remove(billCode));
		StringBuilder sb = new StringBuilder();
		billCodes.forEach(billCode -> {
			dtoMap.remove(billCode);
			sb.append("单据号：").append(billCode).append("系统中不存在该单据的待办任务，请核实单据推送后再次尝试扫描/上传;\n");
			billMap.remove(billCode);
		});
		return new Tuple2<>(billCodes.size(), sb.toString());
	}

	private Tuple2<Integer, String> invalidFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		if(ValidatorUtil.isEmpty(billMap)) {
			return new Tuple2<>(0, "");
		}
		// Bills in cancelled status are rejected with the number of images that were attached to
		// them.
		List<String> billCodes = billMap.entrySet().stream()
				.filter(entry -> BillDataStatusEnum.BEEN_CANCELLED.getCode().equals(entry.getValue().getBillDataStatus()))
				.map(entry -> entry.getKey()).collect(Collectors.toList());
		if(ValidatorUtil.isEmpty(billCodes)) {
			return new Tuple2<>(0, "");
		}
		StringBuilder sb = new StringBuilder();
		billCodes.forEach(billCode ->{
			sb.append(billCodeName()).append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，已作废不可重新扫描;\n");
			billMap.remove(billCode);
		});
		return new Tuple2<>(billCodes.size(), sb.toString());
	}

	private Tuple2<Integer, String> repeatFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		if(ValidatorUtil.isEmpty(billMap)) {
			return new Tuple2<>(0, "");
		}
		// A bill whose image id is already positive has images bound from an earlier batch; the
		// message names that batch and scan user from the loaded bill.
		List<String> billCodes = billMap.entrySet().stream()
				.filter(entry -> entry.getValue().getImageId() != null && entry.getValue().getImageId() > 0)
				.map(entry -> entry.getKey()).collect(Collectors.toList());
		if(ValidatorUtil.isEmpty(billCodes)) {
			return new Tuple2<>(0, "");
		}
		StringBuilder sb = new StringBuilder();
		billCodes.forEach(billCode ->{
			BaseBillEntity billEntity = billMap.get(billCode);
			sb.append("业务单号").append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，与[扫描批次: ").append(billEntity.getBatchNo()).append(", 扫描人:").append(billEntity.getScanUserName()).append("]重复;\n");
			billMap.remove(billCode);
		});
		return new Tuple2<>(billCodes.size(), sb.toString());
	}

	private Tuple2<Integer, String> returnFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		if(ValidatorUtil.isEmpty(billMap)) {
			return new Tuple2<>(0, "");
		}
		// Only bills that were returned, are not yet pushed again and have back type re-upload are
		// rejected; other returned bills pass on to the next filters.
		List<String> reUploadBillCodes = billMap.entrySet().stream()
				.filter(entry -> BillDataStatusEnum.BEEN_RETURNED.getCode().equals(entry.getValue().getBillDataStatus()) && YesOrNoEnum.NO.getCode().equals(entry.getValue().getIsPushBill()))
				.filter(entry -> BackTypeEnum.RE_UPLOAD.getCode().equals(entry.getValue().getBackType()))
				.map(entry -> entry.getKey()).collect(Collectors.toList());
		if(ValidatorUtil.isEmpty(reUploadBillCodes)) {
			return new Tuple2<>(0, "");
		}
		StringBuilder sb = new StringBuilder();
		reUploadBillCodes.forEach(billCode ->{
			dtoMap.remove(billCode);
			sb.append("单据号：").append(billCode).append("该单据为退回单据，请等待经办人重新提交单据后再次进行扫描。\n");
			billMap.remove(billCode);
		});
		return new Tuple2<>(reUploadBillCodes.size(), sb.toString());
	}

	private List<Long> saveImages(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
		IAuthorizedUser user = UserInfoHolder.get();
		// One batch number, the current time in milliseconds, is shared by all bills and images of
		// this request.
		String batchNo = Long.toString(System.currentTimeMillis());
		List<JSONObject> images = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		Map<String, JSONObject> billImagesMap = new HashMap<>();
		dtoMap.entrySet().stream().forEach(entry -> {
			// After the filters, noExistFilter and coverFilter have removed every key without a
			// loaded bill, so each remaining key finds one here.
			BaseBillEntity billEntity = billMap.get(entry.getKey());
			billEntity.setBatchNo(batchNo);
			billEntity.setImageCount(entry.getValue().size());
			billEntity.setScanUserId(user.getId());
			billEntity.setScanUserName(user.getUsername());
			billEntity.setCreateUserCode(user.getUserCode());
			// True when every image in the group has image type BILL; only then does updateBill
			// also mark the bill calculation complete.
			boolean isAllBill = entry.getValue().stream().allMatch(dto -> ImageTypeEnum.BILL.getCode().equals(dto.getImageType()));
			updateBill(billEntity, isAllBill);
			entry.getValue().forEach(dto -> {
				JSONObject image = BeanUtils.convertJSON(dto);
				image.put("batch_no", batchNo);
				image.put("create_user_code", user.getUserCode());
				image.put("is_public", YesOrNoEnum.YES.getCode());
				// Links each image to its bill by the bill's id.
				image.put("billOTMImage.id", billEntity.getId());
				if(ImageTypeEnum.BILL.getCode().equals(dto.getImageType())) {
					// Covers get file_order "1"; the first cover of each bill_code is also kept in
					// billImagesMap, and because it is the same object, later edits to it show
					// there.
					image.put("file_order", "1");
					if(!billImagesMap.containsKey(image.getString("bill_code"))) {
						billImagesMap.put(image.getString("bill_code"), image);
					}
				}else {
					image.put("file_order", "");
				}
				images.add(image);
			});
		});
		if(images.size() > 0) {
			// Per bill code, the first cover is found and its "1" cleared, so only extra covers
			// (e.g. the same bill scanned twice) keep "1" when saved. get() needs a cover in every
			// group, which holds because each group starts with a coded image.
			Map<String, List<JSONObject>> stringListMap = images.stream().collect(Collectors.groupingBy(r -> r.getString("bill_code")));

			stringListMap.entrySet().stream().forEach(r->
				r.getValue().stream().filter(q->q.get("file_order").equals("1")).findFirst().get().put("file_order", "")
			);

			Map<String, List<JSONObject>> billCodeMap = images.stream().collect(Collectors.groupingBy(r -> r.getString("bill_code")));

			billCodeMap.entrySet().stream().forEach(r->{
				// Images are saved one bill group at a time and all returned ids are collected.
				List<Long> savedIds = imageService.saveForMap(r.getValue());
				ids.addAll(savedIds);
			});
			//查找封面影像，
			billCodeMap.entrySet().stream().forEach(r->
					r.getValue().stream().filter(q->
							q.get("file_order").equals("1")

					).forEach(q->{
						// Extra covers still marked "1" are updated after saving to the file_order
						// of the group's first image, which is the first cover and was cleared to
						// "". E.g. covers A, B and page C are saved as "", "1", "" and B is then
						// set to "". The id is read from each map's id key after saving.
						JSONObject updatejson = new JSONObject();
						updatejson.put("file_order",r.getValue().get(0).get("file_order"));
						imageService.updateByParam(q.getLong("id"),updatejson);
							}
					)
			);

		}
		// For each bill's first cover, the bill's image_id and billOTOImage.id are set to that
		// image's id, and a notice for the bill is published with the tenant code in the message
		// headers.
		List<JSONObject> billImages = billImagesMap.values().stream().collect(Collectors.toList());
		billImages.forEach(image -> {
			Long billId = image.getLong("billOTMImage.id");
			Long imageId = image.getLong("id");
			JSONObject bill = new JSONObject();
			bill.put("image_id", imageId);
			bill.put("billOTOImage.id", imageId);
			baseBillService.updateByBillIdSelective(billId, bill);

			JSONObject mqMessage = new JSONObject();
			mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
			mqMessage.put("tenantId", user.getTenantId());
			mqMessage.put("source", "示例混扫");
			mqMessage.put("createUserId", user.getId());
			mqMessage.put("billCode", image.getString("bill_code"));
			mqMessage.put("isBill",true);
			Map<String, Object> headers = new HashMap<>();
			headers.put("tenantCode", user.getTenantCode());
			rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue",mqMessage,headers);
		});
		// The ids follow the iteration order of the grouping map, not the request order.
		return ids;
	}

	/**
	 * Writes the scan details to the bill, resets is_push_bill to NO and moves the bill to the
	 * to-be-submitted status; scan_create_time reads the clock again, so it can differ slightly
	 * from the batch number.
	 */
	private void updateBill(BaseBillEntity billEntity, boolean isAllBill) {
		JSONObject update=new JSONObject();
		update.put("is_push_bill", YesOrNoEnum.NO.getCode());
		update.put("image_count", billEntity.getImageCount());
		if(isAllBill) {
			update.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
		}
		update.put("scan_user_id", billEntity.getScanUserId());
		update.put("scan_user_name", billEntity.getScanUserName());
		update.put("scan_create_time", System.currentTimeMillis());
		update.put("create_user_code", billEntity.getCreateUserCode());
		update.put("batch_no", billEntity.getBatchNo());
		update.put("bill_data_status", BillDataStatusEnum.TO_BE_SUBMIT.getCode());
		logger.info("更新单据，bill_code：【{}】，update：【{}】", billEntity.getBillCode(), update);
		baseBillService.updateBillData("baseBill", billEntity.getId(), update);
	}

	/**
	 * Sums the counts and joins the texts of all filters. E.g. 3 scanned codes, one missing bill
	 * and two uncoded leading images give count 1 and "本批次共扫描单据3份，其中1份被拦截：" plus a line break and
	 * both texts; with only the cover text, the intercept clause is left out. Returns "成功" when no
	 * filter produced anything.
	 */
	private String message(List<Tuple2<Integer, String>> billFilter, long billCount) {
		int count = 0;
		StringBuilder sb = new StringBuilder();
		for(Tuple2<Integer, String> filter : billFilter) {
			count += filter._1;
			sb.append(filter._2);
		}
		StringBuilder message = null;
		if(count > 0 || sb.length() > 0) {
			String title = "影像上传提醒";
			message = new StringBuilder("本批次共扫描单据").append(billCount).append("份");
			if(count > 0) {
				message.append("，其中" ).append(count).append("份").append("被拦截");
			}
			message.append("：\n").append(sb);
			// The notification goes only to the current user of the current tenant, with the same
			// text that is returned.
			notificationUtils.sendSingleMessage(UserInfoHolder.get().getTenantId(), Arrays.asList(UserInfoHolder.get().getId()), title, message.toString());
		}
		return message != null ? message.toString() : "成功";
	}

}
