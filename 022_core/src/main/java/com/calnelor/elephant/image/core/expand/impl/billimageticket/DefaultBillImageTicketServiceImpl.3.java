package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.HookTicketBean;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.MathUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 业务实现类
 */
@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;
    @Autowired
    protected ImageService imageService;
    @Autowired
    protected TicketService ticketService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected RedisUtils redisUtils;
    @Autowired
    protected TicketFacade ticketFacade;
    @Autowired
    private PlainEntityServiceWrapper plainEntityService;
    @Autowired
    private CheckExecutor checkExecutor;
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public List<Long> manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return new ArrayList<>();
        }
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Tickets are regrouped by the image_id of the inherited ticket row, so an image with no
        // base ticket has no entry and is hooked directly. Parsing throws NumberFormatException if
        // a row has no numeric image_id.
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(e -> ticketService.selectByParentTicketID("ticket", e.getTicketCode(), e.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        // Each selected image keeps its own id unless it is already on a bill and every ticket
        // under it is an attachment; only then is it copied into a new image, and the copy's id
        // takes its place in the returned list. An id passed in with no stored image is dropped
        // from the list.
        List<Long> ids = images.stream()
                .map(image -> {
                    // 未被匹配过的影像，直接进行修改
                    if (ValidatorUtil.isEmpty(image.getBillCode())) return image.getId();
                    List<Map<String, Object>> subTickets = ticketMap.get(image.getId());
                    // 没有下级的影像，直接进行修改
                    if (ValidatorUtil.isEmpty(subTickets)) return image.getId();
                    // 发票下层影像不全是附件的，直接进行修改
                    if (subTickets.stream().anyMatch(subTicket -> !EntityMeta.TicketAttachment.code().equals(MapUtils.getString(subTicket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                        return image.getId();
                    }
                    // 进行复制
                    logger.debug("\u5f00\u59cb\u590d\u5236\u53ef\u91cd\u590d\u6302\u63a5\u7684\u53d1\u7968\uff1a{}", image.getId());
                    // Clearing the id makes saveImages insert a new row instead of updating the
                    // original. The copy is marked "-" with zero parent links so it starts
                    // detached until imageService.manualHookImages below attaches it.
                    image.setId(null);
                    image.setBillCode("-");
                    image.setBillImageId(0L);
                    image.setTicketImageId(0L);
                    Long imageId = imageService.saveImages(Arrays.asList(image)).get(0);
                    subTickets.forEach(subTicket -> {
                        // The id is removed from the map before the insert, so the copied row gets
                        // a new id; the removed value is kept to update the original ticket
                        // afterwards.
                        Long originTicketId = Long.valueOf(String.valueOf(subTicket.remove("id")));
                        String ticketCode = String.valueOf(subTicket.get("ticket_code"));
                        // An existing reuse_tag is carried over so the original and all its copies
                        // share one tag; a fresh UUID is made only when the source has none.
                        String  reuseTag = ValidatorUtil.isNotEmpty(subTicket.get("reuse_tag")) ? subTicket.get("reuse_tag").toString() : UUID.randomUUID().toString();
                        subTicket.put("image_id", imageId);
                        subTicket.put("imageOTMTicket.id", imageId);
                        subTicket.put("is_reuse", YesOrNoEnum.YES.getCode());
                        subTicket.put("reuse_tag", reuseTag);
                        subTicket.put("bill_code", "-");
                        // The link to the parent ticket is dropped so the copy is not attached
                        // under the original's parent.
                        subTicket.remove("ticketOTMTicket.id");
                        ticketService.insertInheritTicketByCode(ticketCode, subTicket);

                        // 继承之前票自动复制可重复，并且可被复制
                        if (!YesOrNoEnum.YES.getCode().toString().equals(subTicket.get("is_reuse"))) {
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.YES.getCode());
                            update.put("reuse_tag", reuseTag);
                            ticketService.updateTicketByParam(originTicketId, ticketCode, update);
                        }
                    });
                    return imageId;
                }).collect(Collectors.toList());
        // Only this call attaches the images to the bill; if it fails, an empty list is returned
        // even though copies made above stay saved.
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, ids, baseBillEntity.getOrgId(),
                baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        if (!result) {
            return new ArrayList<>();
        }
        return ids;
    }

    @Override
    public List<Long> manualHookImagesTicket(Long tenantId, String billCode, Long parentImageId, List<HookTicketBean> hookTicketObjList, BaseBillEntity baseBillEntity) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        List<Long> imageIds = hookTicketObjList.stream().map(HookTicketBean::getImageId).collect(Collectors.toList());
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(e -> ticketService.selectByParentTicketID("ticket", e.getTicketCode(), e.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));

        // The image hook and the bill-code update on the base tickets both run before the result
        // is checked, so a failed hook still rewrites the tickets' bill code.
        boolean result = imageService.manualHookImages(tenantId, billCode, parentImageId, imageIds, baseBillEntity.getOrgId(),
                baseBillEntity.getOrgCode(), baseBillEntity.getOrgName());
        ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, billCode, baseBillEntity);

        if (!result) {
            return new ArrayList<>();
        }

        hookTicketObjList.forEach(e -> {
            // Only the first ticket row under each image is passed on for the amount calculation;
            // an image without tickets passes null. The calculateAmount and
            // checkTicketRepeatAndReuse methods called here and below are not defined in this
            // class body.
            calculateAmount(tenantId,ValidatorUtil.isEmpty(ticketMap.get(e.getImageId()))?null:ticketMap.get(e.getImageId()).get(0),e.getUsedAmount(),OperateEnum.HOOK);
        });
        checkTicketRepeatAndReuse(tenantId, imageIds,OperateEnum.HOOK,billCode);
        return imageIds;
    }

    @Override
    public List<Long> manualHookImagesAmount(Long tenantId, String billCode, Long parentImageId, List<HookTicketBean> hookTicketObjList) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return new ArrayList<>();
        }
        List<Long> imageIds = hookTicketObjList.stream().map(HookTicketBean::getImageId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two beans carry the same image id, and
        // throws NullPointerException if any usedAmount is null.
        Map<Long, BigDecimal> hookTicketImageIdMap = hookTicketObjList.stream().collect(Collectors.toMap(HookTicketBean::getImageId, HookTicketBean::getUsedAmount));
        //key：影像id, value: 发票主表信息
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, List<Map<String, Object>>> ticketMap = tickets.stream()
                .map(imageEntity -> ticketService.selectByParentTicketID("ticket", imageEntity.getTicketCode(), imageEntity.getId()))
                .collect(Collectors.groupingBy(e -> Long.parseLong(String.valueOf(e.get("image_id")))));
        //ticket_repeat_field
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        // When the dictionary holds duplicate item codes, the first item wins.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        List<ImageEntity> images = imageService.selectImages(tenantId, imageIds);
        List<Long> ids = images.stream()
                .map(image -> {

                    // The lock is per image, so two requests copying the same reusable image are
                    // serialized while different images run in parallel. The numbers mean a 30 000
                    // ms lock, 3 tries and 2 000 ms between tries.
                    String lockKey = String.format("%s:%s", "image:checkTicketRepeat", image.getId());
                    boolean getLock;
                    try {
                        getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30 * 1000, 3, 2000L);
                    } catch (Exception e) {
                        // If taking the lock throws, this image yields null and is filtered out of
                        // the result, so it is silently skipped.
                        return null;
                    }
                    try {
                        if (getLock) {
                            // The lookup is by tenant and entity code only, not by this image's
                            // id.
                            List<Map<String, Object>> subTickets = ticketService.selectTicketByImageID(tenantId, EntityMeta.Ticket.code());
                            // With no tickets the original image id is returned without copying,
                            // unlike the copy path, which returns the new id.
                            if (ValidatorUtil.isEmpty(subTickets)) return image.getId();

                            // 进行复制
                            logger.debug("\u5f00\u59cb\u590d\u5236\u53ef\u91cd\u590d\u6302\u63a5\u7684\u53d1\u7968\uff1a{}", image.getId());
                            // The copy is bound straight to this bill, with billCode set instead
                            // of "-", unlike manualHookImages.
                            image.setId(null);
                            image.setBillCode(billCode);
                            image.setBillImageId(0L);
                            image.setTicketImageId(0L);
                            Long imageId = imageService.saveImages(Arrays.asList(image)).get(0);
                            // A ticket whose requested used amount is greater than its balance is
                            // skipped, but the copied image was already saved above, so it can end
                            // up with no tickets.
                            subTickets.forEach(subTicket -> {
                                //判定作废的金额是否大于原金额,如果大于则不需要复制
                                if (hookTicketImageIdMap.containsKey(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString())) &&
                                        ValidatorUtil.isNotEmpty(hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()))) &&
                                        hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString())).compareTo
                                                (MathUtils.getBigDecimal(subTicket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code()))) == 1) {
                                    return;
                                }

                                // new BigDecimal throws NumberFormatException when the balance is
                                // missing or not numeric.
                                BigDecimal balanceAmount = new BigDecimal(StringHelp.safeToString(subTicket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code())));
                                BigDecimal usedAmount = hookTicketImageIdMap.get(Long.valueOf(subTicket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString()));
                                // The copy's balance is the old balance minus this use. For
                                // example, a balance of 100.00 with 30.00 used gives 70.00.
                                BigDecimal newBalanceAmount = balanceAmount.subtract(usedAmount);
                                String ticketCode = String.valueOf(subTicket.get("ticket_code"));
                                String reuseTag = ValidatorUtil.isNotEmpty(subTicket.get("reuse_tag")) ? subTicket.get("reuse_tag").toString() : UUID.randomUUID().toString();
                                subTicket.put("image_id", imageId);
                                subTicket.put("imageOTMTicket.id", imageId);
                                subTicket.put("reuse_tag", reuseTag);
                                subTicket.put("bill_code", billCode);
                                subTicket.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                subTicket.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
                                subTicket.remove("ticketOTMTicket.id");
                                ticketService.insertInheritTicketByCode(ticketCode, subTicket);

                                //原可重复影像重复挂接过的影像信息跟着更新作废信息
                                if (!dictionaryMap.containsKey(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code()))) {
                                    return;
                                }
                                String configField = dictionaryMap.get(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code())).getItemValue();
                                RequestBuilder builder = new RequestBuilder();
                                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(subTicket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString(), tenantId, subTicket, configField, builder, true);
                                itemList.forEach(item -> {
                                    JSONObject updateAmount = new JSONObject();
                                    updateAmount.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                    // Every ticket already hooked from the same source is set to
                                    // the same reduced balance, so they stay in step with the
                                    // newest copy.
                                    ticketService.updateTicketByParam(StringHelp.safeStringToLong(item.get(EntityMeta.Ticket.ID.code()).toString()), EntityMeta.Ticket.code(), updateAmount);
                                });
                            });
                            return imageId;
                        }
                    } finally {
                        try {
                            // The lock is released in finally even when the copy fails. A failed
                            // release is only logged, so the lock stays until its 30 s expiry.
                            redisUtils.releaseDistributedLock(lockKey, lockKey);
                        } catch (Exception e) {
                            logger.error("redis\u91ca\u653e\u9501\u5931\u8d25:" + lockKey, e);
                        }
                    }
                    // Reached when the lock was not obtained; the image is then left out of the
                    // returned ids.
                    return null;
                }).filter(id -> id != null).collect(Collectors.toList());

        // The repeat check runs on the requested image ids, not on the copies' ids.
        checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.HOOK, billCode);
        return ids;
    }

    @Override
    public Map<String, Long> getBillImageType(String billCode, Long billDataId, Long tenantId, String tenantCode, String pageCode) {
        // The result maps each display name to its ticket count, plus a totalCount that sums only
        // the entries that were added.
        Long imageTotalCount = 0L;
        Map<String, Long> returnMap = new HashMap<>();
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        Map<String, Long> typeListMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode, Collectors.counting()));
        List<TicketTypeConfig> ultPageBoItems = ticketFacade.getTicketTypeList(tenantId, pageCode);

        for (TicketTypeConfig ultPageBoItem : ultPageBoItems) {
            String name = ValidatorUtil.isNotEmpty(ultPageBoItem.getRemark()) ? ultPageBoItem.getRemark(): ultPageBoItem.getBoName();
            // A name is counted once: a later config with the same display name is skipped, and
            // ticketMany is always excluded.
            if (typeListMap.containsKey(ultPageBoItem.getBoCode()) &&
                    ValidatorUtil.isEmpty(returnMap.get(name)) &&
                    !ultPageBoItem.getBoCode().equals("ticketMany")) {
                returnMap.put(name, typeListMap.get(ultPageBoItem.getBoCode()));
                imageTotalCount = imageTotalCount + typeListMap.get(ultPageBoItem.getBoCode());
            }
        }
        returnMap.put("totalCount", imageTotalCount);
        return returnMap;
    }

    /**
     * Returns the field values to write back to the ticket: the check keys and details per type,
     * the exception and warning flags, and possibly calculate_status. An empty object means the
     * linked image was not found.
     */
    private JSONObject newCheckTicket(Long tenantId, JSONObject ticketJson) {
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        CheckParams checkParams = new CheckParams(ticketJson);
        if (imageId != null && imageId > 0) {
            Map<String, Object> imageMap = plainEntityService.findOne(EntityMeta.Image.code(), imageId);
            if (imageMap == null) {
                return new JSONObject();
            }
            checkParams.put("image", new JSONObject(imageMap));
        }
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ConditionQueryRequest request = new RequestBuilder()
                    .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                    .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .build();
            DataCollection<Map<String, Object>> bills = plainEntityService.findByCondition(EntityMeta.BaseBill.code(), request);
            // Only the first matching bill is given to the checks.
            if (bills.getRowNum() > 0) {
                checkParams.put("bill", new JSONObject(bills.getRows().get(0)));
            }
        }
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        String purchaserTenantCode = ticketJson.getString(EntityMeta.Ticket.PURCHASER_TENANT_CODE.code());
        // IsPublic _3 uses the cooperation check category. _4 with a purchaser tenant different
        // from the ticket's own runs the supplier checks under the purchaser's tenant code.
        String checkCategory = IsPublic._3.getCode().equals(isPublic) ? CheckCategory.COOP.getCode() : CheckCategory.TICKET.getCode();
        // 供应商未关联采购方时
        if (IsPublic._4.getCode().equals(isPublic) && !org.apache.commons.lang3.StringUtils.equals(tenantCode, purchaserTenantCode)) {
            tenantCode = purchaserTenantCode;
            checkCategory = CheckCategory.SUPPLIER_TICKET.getCode();
        }
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, checkCategory, checkParams);
        JSONObject updateJson = new JSONObject();
        checkResult.forEach((type, typeResult) -> {
            // The fields are named after the check type, such as exception_key and
            // exception_detail. Types that CheckTypeEnum does not know still get these two fields
            // but no status.
            updateJson.put(type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            updateJson.put(type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            if (checkTypeEnum == null) {
                return;
            }
            switch (checkTypeEnum) {
                case EXCEPTION:
                    // An empty result clears any earlier exception flag and text instead of
                    // leaving it in place.
                    if (typeResult.isEmpty()) {
                        updateJson.put("exception_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("exception_info", "");
                    } else {
                        updateJson.put("exception_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("exception_info", String.join(";", typeResult.values()));
                    }
                    break;
                case WARNING:
                    if (typeResult.isEmpty()) {
                        updateJson.put("warning_status", YesOrNoEnum.NO.getCode());
                        updateJson.put("warning_info", "");
                    } else {
                        updateJson.put("warning_status", YesOrNoEnum.YES.getCode());
                        updateJson.put("warning_info", String.join(";", typeResult.values()));
                    }
                    break;
            }
        });

        // A ticket with sourceType "1" is marked complete only while it has no bill code, and
        // other source types are left unchanged. A ticket with no sourceType is always marked
        // complete.
        if (ValidatorUtil.isNotEmpty(ticketJson.getString("sourceType"))) {
            if ("1".equals(ticketJson.getString("sourceType")) && ValidatorUtil.isEmpty(ticketJson.get("bill_code"))) {
                updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            }
        } else {
            updateJson.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        }
        return updateJson;
    }

    @Override
    public JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticketJson) {
        return newCheckTicket(tenantId, ticketJson);
    }

}
