package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@Dispatch(isDefault = true)
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    protected CompareBaseBillService baseBillService;
    @Autowired
    protected CompareTicketService ticketService;
    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected RedisUtils redisUtils;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 校验重复
     */
    @Override
    public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId) {
        // 如果发票附件 则无需去重
        if (EntityMeta.CompareTicketAttachment.code().equals(ticketCode)) {
            return "";
        }
        //识别出来的票据代码号码和修改后的不一样，重新计算是否重复复用
        if (!StringHelp.safeToString(ticketEntity.getInvoiceNo()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no")))
                || !StringHelp.safeToString(ticketEntity.getInvoiceCode()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code")))) {

            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
            // Duplicate item codes in the dictionary keep the first entry instead of throwing.
            Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
            if (dictionaryMap.containsKey(ticketCode)) {
                String configField = dictionaryMap.get(ticketCode).getItemValue();
                RequestBuilder builder = new RequestBuilder();
                // The duplicate check here is limited to tickets attached to purchase comparison
                // bills.
                builder.field("bill_entity_code", ConditionOp.eq, EntityMeta.ComparePurchaseBill.code());
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, builder);
                if (ValidatorUtil.isNotEmpty(itemList)) {
                    StringBuffer buffer = new StringBuffer();
                    itemList.forEach(r -> buffer.append("发票代码：").append(jsonObject.getString("invoice_code")).append("发票号码：")
                            .append(jsonObject.getString("invoice_no")).append("在扫描批次：").append(r.get("batch_no"))
                            .append("下已存在，扫描人：").append(r.get("create_user_name")).append("，请核实;"));
                    // A non-empty result is a message listing every batch that already holds this
                    // invoice; an empty string means no duplicate was found.
                    return buffer.toString();
                }
            }
        }
        return "";
    }

    /**
     * 处理重复复用
     */
    private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
        logger.info("重复复用处理:{}", JSONObject.toJSONString(ticketEntityList));
        List<TicketEntity> newTicketEntityList = ticketEntityList;
        // On delete, only tickets currently flagged as repeat need their groups recalculated; on
        // other operations every ticket is processed.
        if (OperateEnum.DELETE.getCode().equals(operateEnum.getCode())) {
            newTicketEntityList = ticketEntityList.stream().filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat()))
                    .collect(Collectors.toList());
        }

        //获取单证重复字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        boolean isSupportReuse = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        // 计算单证重复，如果单证重复、复用标记
        newTicketEntityList.stream().map(item -> {
            long start = System.currentTimeMillis();
            try {
                Map<String, Object> ticketMap = ticketService.selectByParentTicketID(EntityMeta.CompareTicket.code(), item.getTicketCode(), item.getId());
                // A ticket with no child record has nothing to compare and is skipped.
                if (null == ticketMap) {
                    return start;
                }
                Long ticketId = Long.valueOf(ticketMap.get("id").toString());

                // Ticket types without a repeat-field dictionary entry, and not already marked as
                // repeat, skip duplicate detection and only get exception and warning
                // recalculation.
                if (!dictionaryMap.containsKey(item.getTicketCode()) && !YesOrNoEnum.YES.equals(item.getIsRepeat())) {
                    JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
                    Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                    if (count > 0) {
                        updateImageExceWarnData(tenantId, item.getImageId());
                    }
                    return start;
                }
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                RequestBuilder builder = new RequestBuilder();
                // Only tickets already hooked to a bill count as duplicates when recalculating.
                builder.field("is_hooked", ConditionOp.eq, YesOrNoEnum.YES.getCode());
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, builder);

                // No hooked duplicates: the ticket only gets its exception and warning state
                // refreshed.
                if (CollectionUtils.isEmpty(itemList)) {
                    JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
                    Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                    if (count > 0) {
                        updateImageExceWarnData(tenantId, item.getImageId());
                    }
                    return start;
                }

                switch (operateEnum) {
                    case HOOK:
                        hookRepeatAndReuse(itemList, isSupportReuse, tenantId, ticketId, item.getTicketCode(), billCode, item.getCreateUserName());
                        break;
                    case DELETE:
                    case UN_HOOK:
                        unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum.getName(), billCode);
                        break;
                    default:
                }
                long end = System.currentTimeMillis();
                logger.info("单证计算耗时：{}", (end - start));
            } catch (Exception e) {
                logger.error("异步处理失败", e);
            }
            return start;
        }).collect(Collectors.toList());

    }

    /**
     * 挂接重复复用
     */
    private void hookRepeatAndReuse(List<Map<String, Object>> itemList, boolean isSupportReuse, Long tenantId, Long ticketId, String ticketCode, String billCode, String userName) {
        JSONObject update = new JSONObject();
        String tempTag = UUID.randomUUID().toString();
        logger.info("挂接计算重复，复用Size:{},itemList:{}", itemList.size(), JSONObject.toJSONString(itemList));
        // More than one matching hooked ticket means a real duplicate group; exactly one means
        // only the current ticket remains, so its flags are cleared.
        if (itemList.size() > 1) {
            //复用重复处理
            if (isSupportReuse) {
                //判断比较单是否在审批中，有待提交的临时比较单则需要认定为重复的单证
                List<String> billCodes = itemList.stream().map(r -> r.get("bill_code").toString())
                        .distinct().collect(Collectors.toList());
                if (CollectionUtils.isEmpty(billCodes)) {
                    return;
                }
                Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes,
                        Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                // Reuse applies only when at least one of the involved bills is locked or
                // submitted; otherwise the group is marked as repeat even though reuse is enabled
                // for the tenant.
                boolean reuse = lookCount > 0;
                List<String> reuseList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())
                        && null != r.get("reuse_tag")).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(reuseList)) {
                    // An existing reuse tag from the group is kept, so newly hooked tickets join
                    // the same group instead of starting a new one with the fresh UUID.
                    tempTag = reuseList.get(0);
                }
                setTicketInfo(reuse, itemList, tenantId, tempTag);

            } else {
                List<String> repeatList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString())
                        && null != r.get("repeat_tag")).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(repeatList)) {
                    // An existing repeat tag is likewise reused so that all duplicates share one
                    // repeat_tag.
                    tempTag = repeatList.get(0);
                }
                setTicketInfo(false, itemList, tenantId, tempTag);
            }
        } else {
            logger.info("清除重复标记======");
            // Assumes itemList is non-empty; the caller returns early on an empty list, so index 0
            // exists here.
            onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
        }
        // After flags change, every ticket in the group gets its exception and warning state
        // recalculated.
        sendTicketExceptionAndWarn(itemList, billCode);

    }

    /**
     * 发送异常或预警
     */
    private void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, String billCode) {
        itemList.forEach(ticketMap -> {
            try {
                long start = System.currentTimeMillis();
                Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
                Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
                // The ticket may have been removed since the duplicate query ran; in that case it
                // is skipped.
                if (ValidatorUtil.isEmpty(objectMap)) {
                    return;
                }
                JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(objectMap));
                Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()),
                        StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
                if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
                    updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
                }

                //更新单证清单
                if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code")) && !ticketMap.get("bill_code").equals(billCode)) {
                    updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
                }
                long end = System.currentTimeMillis();
                logger.info("单证计算耗时--：{}", end - start);
            } catch (Exception e) {
                logger.error("异步处理失败--", e);
            }
        });
    }

    /**
     * 更新单证关联关系
     *
     * @param isReuse  true 复用 false 重复
     * @param uuId     关联tag标记
     */
    private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
        // One shared update map carries identical flags and the same tag for every ticket in the
        // group.
        JSONObject update = new JSONObject();
        if (isReuse) {
            update.put("is_reuse", YesOrNoEnum.YES.getCode());
            update.put("reuse_tag", uuId);
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
        } else {
            update.put("is_repeat", YesOrNoEnum.YES.getCode());
            update.put("repeat_tag", uuId);
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
        }
        itemList.forEach(r -> {
            Long subId = Long.valueOf(r.get("id").toString());
            // The lock key is built from the sub-ticket id, so two recalculations touching the
            // same ticket serialise on one key, while different tickets never contend.
            String lockKey = String.format("%s:%s", "image:checkTicketRepeat", subId);
            String subtTicketCode = r.get("ticket_code").toString();
            Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
            boolean getLock = true;
            try {
                // Waits for the lock with the given timeout, retry count and interval; if
                // acquisition throws, the ticket is marked as a repeat-calculation exception
                // instead of having its relation rows rewritten.
                getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30000, 3, 2000L);
            } catch (Exception e) {
                logger.error("redis获取锁失败:" + lockKey, e);
                update.put("is_exception", 1);
                // 新增异常标识信息
                String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
                // The marker text is appended only once, so repeated lock failures on the same
                // ticket do not grow exception_info.
                if (!exceptionInfo.contains("计算重复异常;")) {
                    exceptionInfo += "计算重复异常;";
                }
                update.put("exception_info", exceptionInfo);
                //更新单证计算状态为重复异常
                ticketService.updateTicketByParam(subId, subtTicketCode, update);
                return;
            }
            try {
                // Relation rows are rebuilt only when the flag update actually hit a row and the
                // lock was held.
                if (updateCount > 0 && getLock) {
                    if (isReuse) {
                        // Both the reuse and the relation rows for this ticket are deleted before
                        // inserting, so a ticket belongs to at most one group, either reuse or
                        // repeat, after this step.
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId,
                                subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("scan_user_name").toString());
                        billTicketReuseService.insertBillTicketReuse(entity);
                    } else {
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        Date scanCreateTime = null;
                        try {
                            // scan_time is expected as epoch milliseconds; a missing or
                            // non-numeric value falls back to the epoch start rather than aborting
                            // the insert.
                            scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("scan_time"))));
                        } catch (NumberFormatException e) {
                            scanCreateTime = new Date(0);
                        }
                        BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId,
                                subtTicketCode, uuId, tenantId, StringHelp.safeToString(r.get("bill_code")),
                                StringHelp.safeToString(r.get("scan_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
                        billTicketRelationService.insertBillTicketRelation(entity);
                    }
                }

            } finally {
                try {
                    // Releasing uses the key as its own value, matching the value passed when
                    // acquiring; a release failure is only logged so the loop continues.
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                } catch (Exception e) {
                    logger.error("redis释放锁失败:" + lockKey, e);
                }
            }
        });
    }

    /**
     * 剩余一张，修改为不重复
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");

        // Flags are compared as strings, so is_repeat must hold the string form of the YES code
        // for this branch to run.
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                // 如果关联的重复关联数量大于2，只清除当前单证的重复标记
                String source = "编辑单证保存后重算单证重复";
                // With more than two relations, the group still has at least two tickets after
                // removing this one, so only the current ticket leaves the group. With two or
                // fewer, the remaining ticket would be alone, so every member is cleared.
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        // Every former member is re-sent for recalculation, including the one just
                        // removed.
                        relationEntityList.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                    }
                } else {
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                }
            }
        }
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_reuse")) && itemMap.get("reuse_tag") != null) {
            String reuseTag = itemMap.get("reuse_tag").toString();
            String source = "编辑单证保存后重算单证复用";
            deleteReuseData(ticketId, update, ticketCode, reuseTag, source);
        }
    }

    /**
     * 删除复用表数据
     */
    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            // Same rule as for repeat relations: with three or more reuse rows only this ticket
            // leaves; with two or fewer the whole reuse group is dissolved.
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
                }
            } else {
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(), source));
            }

        }
    }

}
