package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.BackResultEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected RabbitmqUtils rabbitmqUtils;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected OpenapiService openapiService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected RedisUtils redisUtils;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * 发送单证异常和清理警告信息
     * @param itemList
     * @param nowScanCreateTime
     */
    private void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, Date nowScanCreateTime) {
        // The map/collect is used only to run the per-item work; the collected start times are
        // discarded.
        itemList.stream().map(ticketMap -> {
            long start = System.currentTimeMillis();
            Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
            Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
            // A ticket that no longer exists is skipped instead of failing the batch.
            if (ValidatorUtil.isEmpty(objectMap)) {
                return start;
            }
            if(ValidatorUtil.isNotEmpty(nowScanCreateTime)){
                // objectMap's "create_time" is read as epoch milliseconds in string form; a
                // non-numeric value throws NumberFormatException and aborts the whole stream,
                // skipping the remaining items.
                Date date = new Date(Long.valueOf(StringHelp.safeToString((String) objectMap.get("create_time"))));
                // Only when nowScanCreateTime is set (the removed ticket's scan time): tickets
                // scanned before it are left untouched, so only it and later ones get their
                // exception and warning recomputed.
                if (date.before(nowScanCreateTime)){
                    return start;
                }
            }
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(objectMap));
            Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
            // The image summary is refreshed only when the ticket row actually changed and the
            // item has an image; the bill summary is refreshed whenever a bill code is present.
            if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
                updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
            }
            if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code"))) {
                updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
            }
            return start;
        }).collect(Collectors.toList());
    }

    /**
     * 处理更新ticket表信息逻辑
     *
     * @param isReuse
     * @param itemList
     * @param tenantId
     * @param uuId
     */
    private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
        // One shared update map is used for every item, so the exception fields put into it in the
        // lock-failure branch also reach every later item in this list.
        JSONObject update = new JSONObject();
        // The repeat and reuse flags are exclusive: setting one side always clears the other
        // side's flag and tag.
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
            String lockKey ="checkTicketRepeat:"+subId;
            String  subtTicketCode = r.get("ticket_code").toString();
            // The ticket row is updated before the lock is taken, so the flags are written even
            // when locking fails; only the relation rows are guarded by the lock.
            Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
            boolean getLock = true;
            try{
                // Waits for the per-ticket lock (30000 and 3, 2000L as passed to RedisUtils); when
                // it throws, the ticket is marked as an exception and the relation rows are not
                // rebuilt.
                getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30000, 3, 2000L);
            }catch (Exception e)
            {
                logger.error("redis获取锁失败:"+lockKey,e);
                update.put("is_exception",1);
                String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
                // The marker text is appended only once, so repeated lock failures do not grow
                // exception_info.
                if(!exceptionInfo.contains("计算重复异常;"))
                {
                    exceptionInfo = exceptionInfo+"计算重复异常;";
                }
                update.put("exception_info",exceptionInfo);
                ticketService.updateTicketByParam(subId, subtTicketCode, update);
                return;
            }
            try {
                // Relation rows are written only if the ticket update matched a row and the lock
                // was obtained.
                if (updateCount > 0 && getLock) {//真正启用重复、复用标志保存关联关系
                    if (isReuse) {
                        //先删除,防止重复插入
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        // bill_code and create_user_name use toString() here, so a null value
                        // throws NullPointerException; the repeat branch uses safeToString
                        // instead.
                        BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("create_user_name").toString());
                        billTicketReuseService.insertBillTicketReuse(entity);
                    } else {
                        billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                        billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                        Date scanCreateTime = null;
                        try {
                            // An unparseable create_time falls back to epoch zero, which orders
                            // this ticket as the earliest scanned.
                            scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("create_time"))));
                        } catch (NumberFormatException e) {
                            scanCreateTime = new Date(0);
                        }
                        BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId, subtTicketCode, uuId, tenantId,  StringHelp.safeToString(r.get("bill_code")), StringHelp.safeToString(r.get("create_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
                        billTicketRelationService.insertBillTicketRelation(entity);
                    }
                }
            }finally {
                // The lock is always released, and a release failure is only logged so the loop
                // continues with the next item.
                try {
                    redisUtils.releaseDistributedLock(lockKey, lockKey);
                }catch (Exception e)
                {
                    logger.error("redis释放锁失败:"+lockKey,e);
                }
            }
        });
    }
    /**
     * 单证仅保存勾挂后，处理重复、复用信息
     *
     * @param update
     * @param itemMap
     * @param ticketId
     * @param ticketCode
     */
    private void onlyItemhookRepeatAndReuse(Map<String, Object> update, Map<String, Object> itemMap, Long ticketId, String ticketCode) {
        // The caller's update map is mutated to clear both flags; deleteReuseData below reuses the
        // same map.
        update.put("is_repeat", YesOrNoEnum.NO.getCode());
        update.put("repeat_tag", "");
        update.put("is_reuse", YesOrNoEnum.NO.getCode());
        update.put("reuse_tag", "");
        if (YesOrNoEnum.YES.getCode().toString().equals(itemMap.get("is_repeat")) && itemMap.get("repeat_tag") != null) {
            String repeatTag = itemMap.get("repeat_tag").toString();
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                String source = "编辑单证保存后重算单证重复";
                // With more than two tickets in the group, only this ticket leaves it and the rest
                // stay grouped; with two or fewer, removing one leaves no duplicate, so every
                // member is cleared. Either way all members are sent for recalculation.
                if (relationEntityList.size() > 2) {
                    Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
                    if (updateCount > 0) {
                        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                        relationEntityList.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
                    }
                } else {
                    relationEntityList.forEach(r -> {
                        Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), update);
                        if (updateCount > 0) {
                            billTicketRelationService.deleteBillTicketRelation(r.getTicketId(), r.getTicketCode());
                        }
                    });
                    relationEntityList.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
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
     *
     * @param ticketId   单证ID
     * @param paramMap   更新的条件
     * @param ticketCode 单证号码
     * @param reuseTag   复用标识UUID
     * @param source     来源
     */
    @Override
    public void deleteReuseData(Long ticketId, Map<String, Object> paramMap, String ticketCode, String reuseTag, String source) {
        List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
        if (!CollectionUtils.isEmpty(reuseEntities)) {
            // Same size rule as for repeat groups: above two, only this ticket is detached;
            // otherwise every member of the reuse group is cleared.
            if (reuseEntities.size() > 2) {
                Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, paramMap);
                if (updateCount > 0) {
                    billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                    reuseEntities.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
                }
            } else {
                reuseEntities.forEach(r -> {
                    Integer updateCount = ticketService.updateTicketByParam(r.getTicketId(), r.getTicketCode(), paramMap);
                    if (updateCount > 0) {
                        billTicketReuseService.deleteBillTicketReuse(r.getTicketId(), r.getTicketCode());
                    }
                });
                reuseEntities.forEach(r -> sendTicketMq(r.getTicketId(), r.getTicketCode(), source));//发给重算
            }
        }
    }
    /**
     * 单证未勾挂或者单证删除后，处理重复、复用信息
     *
     * @param itemList
     * @param ticketId
     * @param ticketCode
     * @param operateEnum
     */
    private void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode, OperateEnum operateEnum) {
        JSONObject update = new JSONObject();
        // Uses the first non-empty repeat_tag in the list; with none, there is no repeat group and
        // nothing is done.
        String repeatTag = (String) itemList.stream().filter(item -> {
            return ValidatorUtil.isNotEmpty(item.get("repeat_tag"));
        }).map(item -> {
            return item.get("repeat_tag");
        }).findFirst().orElse(null);
        if (ValidatorUtil.isEmpty(repeatTag)) {
            return;
        }
        Date nowScanCreateTime = null;
        // More than two tickets: the group survives without this ticket. Two or fewer: the whole
        // group is dissolved.
        if (itemList.size() > 2) {
            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");
            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            //更新成功时候,需要更新最早得单证重复状态为NO，重复标识清空，然后单证解绑成功后，清理单证的异常信息及单证警告信息
            BillTicketRelationEntity nowBillTicketRelationEntity = billTicketRelationService.selectBillTicketRelationByTicketId(repeatTag, ticketId);
            // Throws NullPointerException if this ticket has no relation row under the tag; the
            // scan time later limits which tickets get their exception and warning recomputed.
            nowScanCreateTime = nowBillTicketRelationEntity.getScanCreateTime();
            if (updateCount > 0) {
                // The earliest-scanned relation is read before this ticket's row is deleted, to
                // tell whether this ticket was the group's first.
                BillTicketRelationEntity billTicketRelationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                Long updateTicketId = billTicketRelationEntity.getTicketId();
                //删除成功的话，再更新重复关系
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
                // When the earliest ticket leaves, the next earliest becomes the first and is
                // marked as not repeated. The update is keyed with this ticket's ticketCode.
                if (ticketId.equals(updateTicketId)) {//最早的单被解绑，则接下来最早的设置为重复状态为no
                    //更新 is_repeat 和 repeat_tag 重复关系
                    BillTicketRelationEntity relationEntity = billTicketRelationService.selectBillTicketRelationOrderByScanTime(repeatTag);
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("is_repeat", YesOrNoEnum.NO.getCode());
                    updateJson.put("repeat_tag", "");
                    //再更新单证的重复状态
                    ticketService.updateTicketByParam(relationEntity.getTicketId(), ticketCode, updateJson);
                }
            }
        } else {
            //清理所有重复记录,先更新单证表数据,然后在删除关系数据
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");
                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    //把跟该单证有关联的也清理掉
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // Exception and warning state is recomputed for the listed tickets; nowScanCreateTime is
        // null in the dissolve branch, so then every ticket is recomputed.
        sendTicketExceptionAndWarn(itemList, nowScanCreateTime);
    }

    @Override
    public void sendTicketMq(Long ticketId, String ticketCode, String source) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", source);
        // Recalculation happens asynchronously through the checkTicketExceWarnQueue direct
        // exchange.
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
    }
    /**
     * 退单校验数据
     * key  参数
     * handleType 0推送 1修改
     * sapImageIds List<Long>  SAP的影像ID集合
     * purchaserIds List<Long>  EMP推送的影像ID集合
     * isCover true 全量推送  false 部分推送
     * @param isSendSap 是否发送SAP
     * @return 参数Map
     */
    @Override
    public Map<String, Object> checkBackBill(BaseBillEntity billEntity, boolean isSendSap,String pageCode) {
        Map<String, Object> paramMap = Maps.newHashMap();
        boolean isCover = false;
        //影像是否全量推送 true 全量推送  false 部分推送
        if (("purchaseBill".equals(billEntity.getBillTypeCode()) && billEntity.getBillCode().startsWith("AP"))
                || "bankBill".equals(billEntity.getBillTypeCode())) {
            isCover = false;
        } else {
            isCover = true;
        }
        int handleType = Constants.NUMBER_ZERO; //0表示推送
        List<Long> sapImageIds = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(), billEntity.getBillCode());
        // Images of type BILL are never part of the push lists.
        imageEntityList = imageEntityList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())).collect(Collectors.toList());
        if (isSendSap) {
            if (BackTypeEnum.DEFAULT.getCode().equals(billEntity.getBackType())) {//退原始影像推送全部影像
                //获取全部的影像的ID
                sapImageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
            } else {//修改需要推送未提交的影像文件
                // A null isCommit counts as not committed.
                List<ImageEntity> modifyList = imageEntityList.stream().filter(r -> null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())).collect(Collectors.toList());
                handleType = Constants.NUMBER_ONE; //1表示修改
                sapImageIds = modifyList.stream().map(r -> r.getId()).collect(Collectors.toList());
            }
            paramMap.put("handleType", handleType);
            paramMap.put("sapImageIds", sapImageIds);
            paramMap.put("isCover", isCover);
        }
        if (!isCover) {
            List<Long> purchaserIds = Lists.newArrayList();
            if (PageCodeEnum.SCAN.getCode().equals(pageCode)) {//扫描界面
                //判断此时附件影像对应的单证影像是否有异常
                List<Long> tempList = Lists.newArrayList();
                List<Long> errorTicketList = Lists.newArrayList();
                imageEntityList.forEach(r -> {
                    // This depends on list order: an attachment is caught only if its ticket image
                    // appears earlier in imageEntityList.
                    if (ImageTypeEnum.TICKET.getCode().equals(r.getImageType()) && !ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus())) {
                        errorTicketList.add(r.getId());
                    }
                    if (ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType()) && null != r.getTicketImageId() && r.getTicketImageId() > 0L && errorTicketList.contains(r.getTicketImageId())) {
                        tempList.add(r.getId());
                    }
                });
                List<TicketEntity> ticketList = Lists.newArrayList();
                if (ValidatorUtil.isNotEmpty(tempList)) {
                    ticketList = ticketService.selectBaseTicketByImageIds(billEntity.getTenantId(), tempList);
                }
                // toMap throws IllegalStateException if two tickets share an image id.
                Map<Long, String> ticketMap = ticketList.stream().collect(Collectors.toMap(TicketEntity::getImageId, TicketEntity::getTicketCode));
                purchaserIds = imageEntityList.stream().filter(r -> ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus())).map(r -> {
                    //当附件影像的单证为销项单证需要排除
                    if (null != ticketMap && ticketMap.get(r.getId()) != null && "ticketSalesList".equals(ticketMap.get(r.getId()))) {
                        return null;
                    }
                    if (null != r.getIsCommit() && !YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                        return null;
                    }
                    return r.getId();
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } else if (PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)) {
                // On the scan management page, images with warnings only are still pushed; only
                // error statuses are excluded.
                purchaserIds = imageEntityList.stream().filter(r -> !ImageExceptionStatusEnum.ERROR.getCode().equals(r.getExceptionStatus())
                        && !ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode().equals(r.getExceptionStatus())
                        && (null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit()))).map(r -> r.getId()).collect(Collectors.toList());
            }
            // purchaserIds and isCover=false are written only when the list is non-empty,
            // overriding any isCover put above.
            if (!CollectionUtils.isEmpty(purchaserIds)) {
                paramMap.put("purchaserIds", purchaserIds);
                paramMap.put("isCover", false);
            }
        }
        return paramMap;
    }

    @Override
    public Map<String, Object> setImageDeletePushData(Long tenantId, BaseBillEntity billEntity, List<Long> imageIds) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId,imageIds);
        // Images with return status MODIFY are removed; if none are left, an empty map is
        // returned.
        imageIds = imageEntityList.stream().filter(r->!ImageReturnStatusEnum.MODIFY.getCode().equals(r.getReturnStatus())).map(r->r.getId()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(imageIds))
        {
            return resultMap;
        }
        // Audit rejection builds all delete payloads (SharePoint, SAP "03", EMP, purchaser); a
        // purchase return builds only the purchaser result; any other back type returns an empty
        // map.
        if (BackTypeEnum.AUDIT_REJECT.getCode().equals(billEntity.getBackType())) {
            List<String> sharepointList = openapiService.packageSharePointDeleteInfo(tenantId, imageIds);
            Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billEntity.getBillCode(), imageIds, "03");
            List<Map<String, Object>> epmList = openapiService.pushBillImageStructInfoEMP(tenantId, imageIds, YesOrNoEnum.NO.getCode());
            purchaserList = openapiService.setTicketBackResultEntity(tenantId, imageIds, BackResultEnum.DELETE.getCode());
            resultMap.put("sharepointList", sharepointList);
            resultMap.put("sapMap", sapMap);
            resultMap.put("epmList", epmList);
             resultMap.put("purchaserList", purchaserList);
        } else if(BackTypeEnum.PURCHASE_BACK.getCode().equals(billEntity.getBackType())){
            purchaserList = openapiService.setTicketBackResultEntity(tenantId, imageIds, BackResultEnum.DELETE.getCode());
            resultMap.put("purchaserList", purchaserList);
        }
        return resultMap;
    }

}
