/*
 * Saves a batch of uploaded images and links bill images to their bills. The request's entities
 * are validated and grouped by bill code, so pages without a code join the coded image before
 * them. For public uploads, groups whose code repeats within the batch, or whose bill is already
 * on record, are dropped with a reason. The remaining images become ImageEntity rows that share
 * one batch number. Each bill image then gets recognition info, a websocket notice and a ticket
 * org update, while filter reasons collect in a per-thread list that message turns into a
 * notification for the user.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.saveimage;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultSaveImageProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

  /**
   * Holds (bill count, message text) pairs for the current call. process creates it, the filter
   * steps fill it and message reads it, and it is removed in the finally block so a pooled thread
   * never starts a call with the previous call's entries.
   */
  protected ThreadLocal<List<Tuple2<Integer, String>>> billFilter = new ThreadLocal();

  /**
   * Suffix added to a grouping key when a bill code appears again in one request; beforeFilter
   * strips it for the message and drops those groups.
   */
  protected static final String REPEAT_BILL = "[REPEAT_BILL]";

  @Autowired
  protected ImageService imageService;

  @Autowired
  protected BaseBillService baseBillService;

  @Autowired
  protected TicketService ticketService;

  @Autowired
  protected NotificationUtils notificationUtils;

  @Autowired
  protected ConfigSettingsService configSettingsService;

  @Autowired
  protected ConfigDictionaryService configDictionaryService;

  @Autowired
  protected BillImageTicketService billImageTicketService;

  @Autowired
  protected RabbitmqUtils rabbitmqUtils;

  @Autowired
  protected BeanDispatcher beanDispatcher;

  @Autowired(required = false)
  private Optional<XplatExceptionAlarmService> alarmService;

  @Override
  protected void check(SaveImageRequest request) throws ValidationException {
    // The entity list must be non-empty and every entity needs the listed fields, but the bill
    // entity code is required only for public uploads.
    super.check(request);
    if (ValidatorUtil.isEmpty(request.getEntities())) {
      throw new ValidationException("操作对象不能为空");
    }
    for (ImageDTO entity : request.getEntities()) {
      checkEmpty(entity.getImageCategory(), "影像目录不能为空");
      checkEmpty(entity.getImageSource(), "来源不能为空");
      checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
      checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
      checkEmpty(entity.getFileType(), "原始文件类型不能为空");
      checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
      checkEmpty(entity.getIsPublic(), "是否公共上传不能为空");
      if (YesOrNoEnum.YES.getCode().equals(entity.getIsPublic())) {
        checkEmpty(entity.getBillEntityCode(), "单据类型不能为空");
      }
    }
  }

  @Override
  protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
    if (null == billFilter.get()) {
      billFilter.set(new ArrayList<>());
    }
    try {
      IAuthorizedUser authorizedUser = UserInfoHolder.get();
      // Counted before the rewrite below, so the total in the message also counts bill codes on
      // non-public images that become attachments.
      long billCount = request.getEntities().stream().filter(dto -> ValidatorUtil.isNotEmpty(dto.getBillCode())).count();
      // Non-public images carrying a bill code are turned into attachments with code "-", which
      // ValidatorUtil counts as empty, so wrapperData treats them as images without a bill code.
      request.getEntities().forEach(entity -> {
        if (!YesOrNoEnum.YES.getCode().equals(entity.getIsPublic()) && ValidatorUtil.isNotEmpty(entity.getBillCode())) {
          entity.setBillCode("-");
          entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
          entity.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
        }
      });
      // Only images left in the returned groups are saved, so groups removed by the public-upload
      // filters are never stored and the returned id list can be shorter than the request.
      Map<String, List<ImageDTO>> dtoMap = filter(request);

      String batchNo = Long.toString(System.currentTimeMillis());
      List<ImageEntity> images = new ArrayList<>();
      dtoMap.values().forEach(dtos -> dtos.forEach(dto -> {
        ImageEntity entity = new ImageEntity();
        BeanUtils.copyProperties(dto, entity);

        entity.setBatchNo(batchNo);
        entity.setFileOrder("");
        // 设置默认值
        entity.setTenantId(authorizedUser.getTenantId());
        entity.setStatus(ImageStatusEnum.NORMAL.getCode());
        entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
        entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        entity.setFileUrlLocal("-");
        entity.setCreateUserCode(authorizedUser.getUserCode());
        entity.setCreateUserId(authorizedUser.getId());
        entity.setCreateUserName(authorizedUser.getUsername());
        entity.setCreateTime(new Date());
        images.add(entity);
      }));
      // toBill and afterSave read these same entity objects after this save.
      List<Long> imageIds = imageService.saveImages(images);
      afterSave(images);

      // wrapperData types only images with their own non-empty bill code as BILL, unless the DTO
      // already carried that type; the pages grouped after them are not, so each bill gets one
      // recognition entry.
      List<ImageEntity> billImages = images.stream().filter(image -> ImageTypeEnum.BILL.getCode().equals(image.getImageType())).collect(Collectors.toList());
      toBill(billImages, dtoMap);

      List<ImageEntity> notBillImages = images.stream().filter(image -> !ImageTypeEnum.BILL.getCode().equals(image.getImageType())).collect(Collectors.toList());
      notBill(notBillImages, dtoMap);

      // message reads billFilter, so it must run here, before the finally block clears it.
      return CommonResponse.ok(this.message(billCount), imageIds);
    } finally {
      billFilter.remove();
    }
  }

  private Map<String, List<ImageDTO>> filter(SaveImageRequest request) {
    Map<String, List<ImageDTO>> dtoMap = wrapperData(request.getEntities());

    Map<String, BaseBillEntity> billMap = wrapperData(dtoMap);

    // Whether the upload is public is read from the first entity only. For non-public requests the
    // grouping is returned unfiltered, though the bill lookup above still runs.
    Integer isPublic = request.getEntities().get(0).getIsPublic();
    if (!YesOrNoEnum.YES.getCode().equals(isPublic)) {
      return dtoMap;
    }

    // Order matters: duplicates within the batch go first, then the subclass hook runs, then bills
    // already on record are removed.
    beforeFilter(dtoMap, billMap);

    filter(dtoMap, billMap);

    afterFilter(dtoMap, billMap);

    return dtoMap;
  }

  protected Map<String, List<ImageDTO>> wrapperData(List<ImageDTO> entities) {
    Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
    // Declared outside the loop so its value carries over. An image without a bill code joins the
    // group of the last coded image before it, and only leading code-less images fall under "-".
    // For example, A, page, B, page gives groups A and B with two images each.
    String billCode = "-";
    String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
    for (ImageDTO entity : entities) {
      if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
        billCode = entity.getBillCode();

        entity.setImageType(ImageTypeEnum.BILL.getCode());
        entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
        entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());

        // Each comma-separated pattern needs a capturing group, and the first one that finds a
        // match replaces the code with group 1. For example, "^(\\d+)-" turns "123-x" into "123".
        if (ValidatorUtil.isNotEmpty(regexSplit)) {
          for (String reg : regexSplit.split(",")) {
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(billCode);
            if (matcher.find()) {
              billCode = matcher.group(1);
              break;
            }
          }
        }

        // Only one suffix is ever added, so the third and later copies of a code land in the same
        // marked group as the second. For example, A, A, A gives "A" with one image and
        // "A[REPEAT_BILL]" with two.
        if (dtoMap.containsKey(billCode)) {
          billCode += REPEAT_BILL;
        }
      } else {
        entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
        entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
      }
      if (!dtoMap.containsKey(billCode)) {
        dtoMap.put(billCode, new ArrayList<>());
      }
      dtoMap.get(billCode).add(entity);
      // Writes the normalized or marked code back, so code-less pages carry their group's code
      // into ImageEntity.
      entity.setBillCode(billCode);
    }
    return dtoMap;
  }

  /**
   * Loads the existing bills for all non-empty grouping keys in one query for the current tenant.
   * If two bills share a code, the later one overwrites the earlier in the map.
   */
  protected Map<String, BaseBillEntity> wrapperData(Map<String, List<ImageDTO>> dtoMap) {
    List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
    if (ValidatorUtil.isEmpty(billCodes)) {
      return new HashMap<>();
    }

    Map<String, BaseBillEntity> billMap = new HashMap<>();
    long tenantId = UserInfoHolder.get().getTenantId();
    baseBillService.selectBillDataByBillCodes(tenantId, billCodes)
            .forEach(bill -> {
              BaseBillEntity entity = billMap.put(bill.getBillCode(), bill);
            });
    return billMap;
  }

  private void beforeFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
    StringBuilder sb = new StringBuilder();
    List<String> billCodes = dtoMap.keySet().stream()
            .filter(code -> ValidatorUtil.isNotEmpty(code))
            .filter(code -> code.contains(REPEAT_BILL)).collect(Collectors.toList());
    billCodes.forEach(code -> {
      String repeatBillCode = code.replace(REPEAT_BILL, "");
      // dtoMap.remove returns the dropped group, so its size is the number of images discarded for
      // that duplicated code. The first occurrence of the code stays in the map and is still
      // saved.
      sb.append(this.billCodeName()).append(repeatBillCode).append("挂接了").append(dtoMap.remove(code).size()).append("张影像，与同批次扫描的单据重复;\n");
    });
    if (billCodes.size() > 0) {
      // The count added here is the number of distinct duplicated codes, not the number of images.
      this.billFilter.get().add(new Tuple2(billCodes.size(), sb.toString()));
    }
  }

  /**
   * Empty hook for subclasses. It runs between duplicate removal and the existing-bill check and
   * may add its own entries to billFilter.
   */
  protected void filter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {

  }

  private void afterFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
    billFilter.get().add(repeatFilter(dtoMap, billMap));
  }

  private Tuple2<Integer, String> repeatFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
    if (ValidatorUtil.isEmpty(billMap)) {
      return new Tuple2<>(0, "");
    }
    // 已存在的单据：预付款单据已挂接影像，或非预付款单据，均过滤
    List<String> billCodes = billMap.entrySet().stream()
            .filter(entry -> YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment()) && entry.getValue().getImageId() != null && entry.getValue().getImageId() > 0 || !YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment()))
            .map(entry -> entry.getKey()).collect(Collectors.toList());
    if (ValidatorUtil.isEmpty(billCodes)) {
      return new Tuple2<>(0, "");
    }
    StringBuilder sb = new StringBuilder();
    billCodes.forEach(billCode -> {
      BaseBillEntity billEntity = billMap.get(billCode);
      dtoMap.remove(billCode);
      sb.append(this.billCodeName()).append(billCode).append("在扫描批次：").append(billEntity.getBatchNo()).append("下已存在，")
              .append("扫描人：").append(billEntity.getScanUserName()).append("，请核实;\n");
      // Afterwards the bill map holds only bills whose images are kept.
      billMap.remove(billCode);
    });
    return new Tuple2<>(billCodes.size(), sb.toString());
  }

  /**
   * Label placed before each code in the filter messages; subclasses may override it.
   */
  protected String billCodeName() {
    return "单据号";
  }

  private String message(long billCount) {
    int count = 0; StringBuilder sb = new StringBuilder();
    for (Tuple2<Integer, String> filter : billFilter.get()) {
      count += filter._1;
      sb.append(filter._2);
    }
    StringBuilder message = null;
    // Say billCount is 5, with one duplicated code and one existing bill. The result is
    // "本批次共扫描单据5份，其中单据异常2份：" followed by both reasons, and the same text is sent to the current
    // user. With nothing filtered, the method returns "成功" and sends nothing.
    if (count > 0 || sb.length() > 0) {
      String title = "影像上传提醒";
      message = new StringBuilder("本批次共扫描单据").append(billCount).append("份");
      if (count > 0) {
        message.append("，其中单据异常").append(count).append("份");
      }
      message.append("：\n").append(sb);
      notificationUtils.sendSingleMessage(UserInfoHolder.get().getTenantId(), Arrays.asList(UserInfoHolder.get().getId()), title, message.toString());
    }
    return message != null ? message.toString() : "成功";
  }

  protected void toBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
    if (ValidatorUtil.isEmpty(billImages)) {
      return;
    }
    billImages.forEach(image -> {
      BillRecogBean bean = new BillRecogBean();
      bean.setImageId(image.getId());
      bean.setTenantId(image.getTenantId());
      bean.setBatchNo(image.getBatchNo());
      bean.setIsPublic(image.getIsPublic());
      bean.setScanUserId(image.getCreateUserId());
      bean.setScanUserName(image.getCreateUserName());
      bean.setBillTypeCode(image.getBillEntityCode());

      JSONObject discern = wrapperRecogInfo(image);
      // image_count is the size of this bill's group, so it includes the code-less pages grouped
      // after it; a bill followed by two pages gives 3.
      if (dtoMap.containsKey(image.getBillCode())) {
        discern.put("image_count", dtoMap.get(image.getBillCode()).size());
      }
      bean.setRecogInfo(discern);
      logger.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());
      billImageTicketService.insertOrUpdateBillRecogInfo(bean);
      billImageTicketService.resetLevel(image.getTenantId(), image.getBillCode());

      JSONObject mqMessage = new JSONObject();
      mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
      mqMessage.put("tenantId", image.getTenantId());
      mqMessage.put("source", "imageSaveBill");
      mqMessage.put("createUserId", image.getCreateUserId());
      mqMessage.put("billCode", image.getBillCode());
      mqMessage.put("isBill", true);
      rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage);
      // The base wrapperRecogInfo puts only bill_code and create_user_code, so org_id is present
      // only when an override adds it.
      Long orgId = discern.getLong("org_id");
      ticketService.updateTicketOrgId(image.getTenantId(), image.getBillCode(), orgId);
    });
  }

  /**
   * Subclasses may override this to add fields; toBill adds image_count after it returns.
   */
  protected JSONObject wrapperRecogInfo(ImageEntity image) {
    JSONObject discern = new JSONObject();
    discern.put("bill_code", image.getBillCode());
    discern.put("create_user_code", image.getCreateUserCode());
    return discern;
  }

  protected void afterSave(List<ImageEntity> images) {
    // Runs on a new thread so the response does not wait for the local copies. Each entity goes to
    // the BillImageTicketService chosen for its tenant, and an exception there is not thrown back
    // to the caller.
    new Thread(() -> {
      if (ValidatorUtil.isEmpty(images)) {
        return;
      }
      images.forEach(entity -> beanDispatcher.dispatch(entity.getTenantId(), BillImageTicketService.class).saveImageLocal(entity));
    }).start();
  }

  /**
   * Empty hook for images not typed as BILL; it receives the same grouping map as toBill.
   */
  protected void notBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {

  }
}
