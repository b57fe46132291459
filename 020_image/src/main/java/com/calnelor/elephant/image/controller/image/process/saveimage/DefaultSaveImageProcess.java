/*
 * Saves a batch of uploaded images and links their cover pages to bills. process groups the
 * incoming DTOs by bill code and, for public uploads, runs a chain of filters that drop whole
 * groups and record (count, message) tuples in a per-thread list. The surviving DTOs become
 * ImageEntity rows that are saved in one call. Bill images are then sent for recognition, linked
 * to the returned bill and announced over RabbitMQ, while other images go to a hook that is empty
 * here. Finally the recorded tuples become a user notification and a Fail response that still
 * carries the saved ids.
 */
package com.calnelor.elephant.image.controller.image.process.saveimage;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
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
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CheckBillCodeExistConfig;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 上传、挂接
 */
@Dispatch(isDefault = true)
@Service
public class DefaultSaveImageProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

    /**
     * Per-request list of (anomalous bill count, message text) tuples filled by the filters;
     * process creates it and clears it in its finally block, so the filters and message only work
     * while a process call is running on the same thread.
     */
    protected ThreadLocal<List<Tuple2<Integer, String>>> billFilter = new ThreadLocal<>();

    /**
     * Marker appended to a bill code that already appeared earlier in the same batch, so the
     * second group gets its own map key and beforeFilter can find and drop it.
     */
    protected static final String REPEAT_BILL = "[REPEAT_BILL]";

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected BaseBillService baseBillService;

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

    /**
     * Used only to look up an existing image of a bill, whose file order becomes the prefix for
     * the new pages' file orders.
     */
    @Autowired
    private UploadFacade uploadFacade;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        // Runs the base checks first, then requires a non-empty entity list and seven non-empty
        // fields on each DTO; any failure raises ValidationException before process runs.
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
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
        // The list is created only if absent, so a subclass that filled it before calling this
        // method keeps its entries; the finally block below removes it either way.
        if (billFilter.get() == null) {
            billFilter.set(new ArrayList<>());
        }

        try {
            IAuthorizedUser authorizedUser = UserInfoHolder.get();

            // Counted before the rewrite below, so it reflects the bill codes as sent; it is the
            // batch total shown in the notification.
            long billCount = request.getEntities().stream()
                    .filter(dto -> ValidatorUtil.isNotEmpty(dto.getBillCode()))
                    .count();

            // 非公共上传的影像作为附件，billCode 设置 "-"
            request.getEntities().forEach(entity -> {
                // Non-public DTOs that carry a bill code are moved to the "-" code. Because
                // grouping treats any non-empty code as a cover, they still go through the bill
                // marking in wrapperData.
                if (!YesOrNoEnum.YES.getCode().equals(entity.getIsPublic()) && ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                    entity.setBillCode("-");
                    entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    entity.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
                }
            });

            // Groups, filters and renumbers the DTOs; groups removed by filters never reach the
            // save below.
            Map<String, List<ImageDTO>> dtoMap = filter(request);

            //影像保存
            String batchNo = Long.toString(System.currentTimeMillis());
            List<ImageEntity> images = new ArrayList<>();
            dtoMap.values().forEach(dtos -> {
                dtos.forEach(dto -> {
                    ImageEntity entity = new ImageEntity();
                    BeanUtils.copyProperties(dto, entity);
                    entity.setBatchNo(batchNo);
                    // DTOs that were not renumbered get an empty string instead of null.
                    entity.setFileOrder(StringUtils.defaultString(dto.getFileOrder()));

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
                });
            });
            // Saving happens before toBill, because toBill's condition update links rows by tenant
            // and bill code and needs those rows to exist.
            List<Long> imageIds = imageService.saveImages(images);

            //单据
            List<ImageEntity> billImages = images.stream()
                    .filter(image -> ImageTypeEnum.BILL.getCode().equals(image.getImageType()))
                    .collect(Collectors.toList());
            // Image type decides the path: anything marked BILL during grouping is a cover and
            // gets bill handling, the rest go to notBill.
            toBill(billImages, dtoMap);

            //附件
            List<ImageEntity> notBillImages = images.stream()
                    .filter(image -> !ImageTypeEnum.BILL.getCode().equals(image.getImageType()))
                    .collect(Collectors.toList());
            notBill(notBillImages, dtoMap);

            // A non-blank message means some filter recorded something. The response is then Fail,
            // but the images were already saved and their ids are still returned.
            String message = message(billCount);
            if (StringUtils.isNotBlank(message)) {
                return CommonResponse.from(CommonResponse.Fail, message, imageIds);
            }

            return CommonResponse.ok("成功", imageIds);
        } finally {
            // Removing the list keeps a pooled thread from carrying filter results into the next
            // request.
            billFilter.remove();
        }
    }

    /**
     * Overridable middle step of the filter chain. coverFilter must run before
     * checkBillCodeFilter, or the "-" group (never a real bill) would be counted as a bill missing
     * from the system.
     */
    protected void filter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        billFilter.get().add(coverFilter(dtoMap, billMap));
        billFilter.get().add(checkBillCodeFilter(dtoMap, billMap));
    }

    /**
     * 上传、匹配影像及单据
     */
    private Map<String, List<ImageDTO>> filter(SaveImageRequest request) {
        //分组
        Map<String, List<ImageDTO>> dtoMap = wrapperData(request.getEntities());

        //单据集合
        Map<String, BaseBillEntity> billMap = wrapperData(dtoMap);

        // Only the first DTO's flag decides whether the whole batch is filtered; a non-public
        // batch skips all filters and renumbering.
        Integer isPublic = request.getEntities().get(0).getIsPublic();
        if (!YesOrNoEnum.YES.getCode().equals(isPublic)) {
            return dtoMap;
        }

        //数据过滤
        beforeFilter(dtoMap, billMap);

        //过滤
        filter(dtoMap, billMap);

        //数据过滤
        afterFilter(dtoMap, billMap);

        // Renumbering only touches groups whose bill already exists, because only they can have a
        // parent image to extend.
        IAuthorizedUser user = UserInfoHolder.get();
        dtoMap.forEach((billCode, dtoList) -> {
            if (!billMap.containsKey(billCode)) {
                return;
            }

            // The returned image's file order is the prefix for the new pages; without an image or
            // a non-blank order the group keeps its own orders.
            Image parentImage = uploadFacade.getInsertImage(user.getTenantId(), null, billCode, EntityMeta.Image.code());
            if (parentImage == null || StringUtils.isBlank(parentImage.getFileOrder())) {
                return;
            }

            // Example: parent order "3" and 12 DTOs give "300", "301" … "311"; the first DTO is
            // then overwritten with "0".
            AtomicInteger index = new AtomicInteger();
            dtoList.forEach(dto -> {
                dto.setFileOrder(parentImage.getFileOrder() + sequence(index.getAndIncrement(), dtoList.size()));
            });

            Optional<ImageDTO> optional = dtoList.stream().findFirst();
            optional.ifPresent(dto -> dto.setFileOrder("0"));
        });
        return dtoMap;
    }

    private String sequence(int index, int size) {
        // Pads to the digit count of the group size: size 9 gives one digit, size 12 gives two, so
        // index 5 becomes "05". It is only called for non-empty lists, so log10 never sees zero.
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }

    protected Map<String, List<ImageDTO>> wrapperData(List<ImageDTO> entities) {
        // Insertion order is kept so groups, and the images saved from them, follow the scan
        // order.
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        // Pages before the first cover land in the "-" group. Each page without a code joins the
        // group of the most recent cover, so a batch reads cover, pages, cover, pages.
        String billCode = "-";
        // Tenant setting holding comma-separated regexes. The first pattern that finds a match
        // replaces the code with its group 1, so each pattern must have a capture group.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
        for (ImageDTO entity : entities) {

            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                billCode = entity.getBillCode();
                entity.setImageType(ImageTypeEnum.BILL.getCode());
                // A DTO with a code is a cover: it is marked as a bill and as already recognised,
                // so it needs no OCR.
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());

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
                // Example: A, page, A, page gives keys "A" and "A[REPEAT_BILL]". A third A also
                // maps to the marked key, because only the base code is checked.
                if (dtoMap.containsKey(billCode)) {
                    billCode = billCode + REPEAT_BILL;
                }
            } else {
                // Pages without a code are queued for OCR instead.
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }

            if (!dtoMap.containsKey(billCode)) {
                dtoMap.put(billCode, new ArrayList<>());
            }
            dtoMap.get(billCode).add(entity);
            // The grouped key (normalised or marked) is written back onto the DTO, so later steps
            // see the same code as the map.
            entity.setBillCode(billCode);
        }
        return dtoMap;
    }

    protected Map<String, BaseBillEntity> wrapperData(Map<String, List<ImageDTO>> dtoMap) {

        // All keys are queried, including "-" and marked codes; the result map is keyed by the
        // bill's own code, so only real bill codes can match.
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            // No codes means an empty map, which makes repeatFilter a no-op and skips all
            // renumbering.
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

    /**
     * 过滤同批次重复的单据
     */
    private void beforeFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Removes every marked group and reports its image count. The count of marked codes is
        // added to the anomaly total.
        StringBuilder sb = new StringBuilder();

        List<String> billCodes = dtoMap.keySet().stream()
                .filter(code -> ValidatorUtil.isNotEmpty(code))
                .filter(code -> code.contains(REPEAT_BILL)).collect(Collectors.toList());
        billCodes.forEach(code -> {
            String repeatBillCode = code.replace(REPEAT_BILL, "");

            sb.append(billCodeName())
                    .append(repeatBillCode)
                    .append("挂接了")
                    .append(dtoMap.remove(code).size())
                    .append("张影像，与同批次扫描的单据重复;\n");
        });

        if (billCodes.size() > 0) {
            // Nothing is recorded when there are no marked codes, so a clean batch adds no tuple.
            billFilter.get().add(new Tuple2<>(billCodes.size(), sb.toString()));
        }
    }

    /**
     * 过滤无封面单据
     */
    private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Drops pages that came before any cover. It reports how many images were dropped, but
        // with count 0, so they are not counted as anomalous bills.
        if (!dtoMap.containsKey("-")) {
            return new Tuple2<>(0, "");
        }

        int count = dtoMap.remove("-").size();
        if (count > 0) {
            return new Tuple2<>(0, String.format("共有%s张无封面的影像，不可上传，请检查是否有封面;\n", count));
        }

        return new Tuple2<>(0, "");
    }

    /**
     * 单据是否存在判断过滤
     */
    private Tuple2<Integer, String> checkBillCodeFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // The check is opt-in per tenant: a missing dictionary value, an unparsable-to-null config
        // or a disabled flag all leave dtoMap untouched.
        String config = configDictionaryService.select(UserInfoHolder.get().getTenantId(), DictEnum.CHECK_BILL_CODE_EXIST_CONFIG.getCode());
        if (ValidatorUtil.isEmpty(config)) {
            return new Tuple2<>(0, "");
        }

        CheckBillCodeExistConfig configDetail = JSONObject.parseObject(config, CheckBillCodeExistConfig.class);
        if (Objects.isNull(configDetail) || !configDetail.isEnable()) {
            return new Tuple2<>(0, "");
        }

        // Both sets are live views. The loop iterates a copy because removing from dtoMap while
        // walking its own key set would fail.
        Set<String> newBillCodes = dtoMap.keySet();
        Set<String> existBillCodes = billMap.keySet();

        int notExistCount = 0;
        // Each group whose code has no stored bill is removed and counted, so only codes already
        // pushed to the system stay.
        for (String billCode : new ArrayList<>(newBillCodes)) {
            if (!existBillCodes.contains(billCode)) {
                notExistCount++;
                //将不存在的推送记录删除，剩下的可以直接上传
                dtoMap.remove(billCode);
            }
        }

        if (notExistCount > 0) {
            return new Tuple2<>(notExistCount, "单据未推送至影像系统，请联系贵司IT。");
        } else {
            return new Tuple2<>(0, "");
        }


    }


    private void afterFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        billFilter.get().add(repeatFilter(dtoMap, billMap));
    }

    /**
     * 过滤重复单据
     */
    private Tuple2<Integer, String> repeatFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Runs last. Stored bills in any status other than to-be-submitted or pending-hang are
        // rejected, each with its own message line.
        if (ValidatorUtil.isEmpty(billMap)) {
            return new Tuple2<>(0, "");
        }

        //过滤不可重复扫描的
        List<String> billCodes = billMap.entrySet().stream()
                .filter(entry -> !Arrays.asList(
                        BillDataStatusEnum.TO_BE_SUBMIT.getCode(),
                        BillDataStatusEnum.PENDING_HANG.getCode()
                ).contains(entry.getValue().getBillDataStatus()))
                .map(entry -> entry.getKey()).collect(Collectors.toList());

        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }

        StringBuilder sb = new StringBuilder();
        billCodes.forEach(billCode -> {
            BaseBillEntity billEntity = billMap.get(billCode);
            // Cancelled bills get a short refusal; any other blocking status reports the earlier
            // scan time and scanner name.
            if (BillDataStatusEnum.BEEN_CANCELLED.getCode().equals(billEntity.getBillDataStatus())) {
                sb.append(billCodeName()).append(billCode).append("已作废，不允许采集。\n");
            } else {
                sb.append(billCodeName())
                        .append(billCode)
                        .append("在[")
                        .append("扫描时间：")
                        .append(DateUtil.format(billEntity.getScanCreateTime(), "yyyy-MM-dd HH:mm:ss"))
                        .append("]被[")
                        .append("扫描人：")
                        .append(billEntity.getScanUserName())
                        .append("]采集过，请勿重复采集;\n");
            }

            // Removal from both maps keeps the later renumbering step from looking these codes up.
            billMap.remove(billCode);
            dtoMap.remove(billCode);
        });

        return new Tuple2<>(billCodes.size(), sb.toString());
    }

    /**
     * 过滤提示中的单据号名称
     */
    protected String billCodeName() {
        // Subclasses can override this to change the label used in every filter message.
        return "单据号";
    }

    private String message(long billCount) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        // Sums the counts and joins the texts of all tuples. A tuple with count 0 but text (such
        // as the cover message) still triggers a notification.
        for (Tuple2<Integer, String> filter : billFilter.get()) {
            count += filter._1;
            sb.append(filter._2);
        }

        StringBuilder message = new StringBuilder();
        // Example: 5 codes scanned, one repeated and one already collected gives
        // "本批次共扫描单据5份，其中单据异常2份：" followed by both lines. This text is sent to the current user and
        // returned; otherwise an empty string comes back.
        if (count > 0 || sb.length() > 0) {
            String title = "影像上传提醒";

            message.append("本批次共扫描单据")
                    .append(billCount).append("份");

            if (count > 0) {
                message.append("，其中单据异常").append(count).append("份");
            }

            message.append("：\n").append(sb);

            notificationUtils.sendSingleMessage(UserInfoHolder.get().getTenantId(), Arrays.asList(UserInfoHolder.get().getId()), "影像上传提醒", message.toString());
        }

        return message.toString();
    }

    protected void toBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
        if (ValidatorUtil.isEmpty(billImages)) {
            return;
        }

        // Each cover image becomes one recognition record. image_count is the size of its group
        // after filtering, when the group is still in dtoMap.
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
            if (dtoMap.containsKey(image.getBillCode())) {
                discern.put("image_count", dtoMap.get(image.getBillCode()).size());
            }

            discern.put("billOTOImage.id", image.getId());

            bean.setRecogInfo(discern);

            logger.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());

            // A positive id means a bill record was created or updated. Images of that tenant and
            // bill code that are not yet linked to a bill are then pointed at it.
            Long billId = billImageTicketService.insertOrUpdateBillRecogInfo(bean);
            if (billId != null && billId > 0) {
                RequestBuilder builder = new RequestBuilder()
                        .field("tenant_id", ConditionOp.eq, image.getTenantId())
                        .field("bill_code", ConditionOp.eq, image.getBillCode())
                        .field("billOTMImage.id", ConditionOp.nil);

                JSONObject update = new JSONObject();
                update.put("billOTMImage.id", billId);
                imageService.updateByCondition(builder, update);
            }

            //配置影像等级
            billImageTicketService.resetLevel(image.getTenantId(), image.getBillCode());

            //消息
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", image.getTenantId());
            mqMessage.put("source", "imageSaveBill");
            mqMessage.put("createUserId", image.getCreateUserId());
            mqMessage.put("billCode", image.getBillCode());
            mqMessage.put("isBill", true);

            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", image.getTenantCode());

            // The notice goes out through the topic exchange, with the tenant code carried in a
            // header rather than in the body.
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
        });
    }

    /**
     * 识别数据设置
     */
    protected JSONObject wrapperRecogInfo(ImageEntity image) {
        // Base recognition payload. toBill adds image_count and the image id link afterwards, and
        // subclasses can add fields by overriding.
        JSONObject discern = new JSONObject();
        discern.put("bill_code", image.getBillCode());
        discern.put("create_user_code", image.getCreateUserCode());
        discern.put("system_source", image.getImageSource());

        return discern;
    }

    /**
     * No-op here: process calls it with the non-bill images so a subclass can handle attachments
     * or loose pages.
     */
    protected void notBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
    }


    protected void afterSave(List<ImageEntity> images) {
        // Work runs on a new thread, so the caller returns at once and does not see failures. For
        // each image, a tenant-specific BillImageTicketService is resolved and saveImageLocal is
        // called.
        new Thread(() -> {
            if (ValidatorUtil.isEmpty(images)) {
                return;
            }

            images.forEach(entity -> {
                beanDispatcher.dispatch(entity.getTenantId(), BillImageTicketService.class).saveImageLocal(entity);
            });
        }).start();
    }

}
