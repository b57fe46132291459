package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Service
@Primary
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected MQUtils rabbitmqUtils;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private ContextService contextService;

    @Autowired
    protected MultiOQSUtil multiOQSUtil;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 影像的异常信息取其发票的异常和关联信息,
     * 影像的异常状态为:无异常、预警、异常
     */
    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        // An image with no tickets keeps its current exception data.
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();


        // Tickets with the code "ticketMany" are left out of the merged exception and warning
        // text.
        entityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            if (ValidatorUtil.isNotEmpty(r.getExceptionInfo())) {
                exceBuff.append(r.getExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelExceptionInfo())) {
                relExceBuff.append(r.getRelExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getWarningInfo())) {
                warnBuff.append(r.getWarningInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelWarningInfo())) {
                relwarnBuff.append(r.getRelWarningInfo());
            }
        });
        // Exceptions take priority over warnings: any exception text, own or relation, gives
        // ERROR, and warnings alone give WARNING. Relation text affects only the status and is not
        // stored on the image.
        Integer status = ImageExceptionStatusEnum.NO.getCode();
        if (ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())) {
            status = ImageExceptionStatusEnum.ERROR.getCode();
        } else if (ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())) {
            status = ImageExceptionStatusEnum.WARNING.getCode();
        }

        ImageEntity update = new ImageEntity();
        update.setId(imageID);
        update.setExceptionStatus(status);
        update.setExceptionInfo(exceBuff.toString());
        update.setWarningInfo(warnBuff.toString());
        imageService.updateImageSelective(update);
    }

    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        // Works on a copy so that the caller's list is never changed when duplicate reused images
        // are removed.
        List<Long> ids = new ArrayList<>(imageIds);
        //一票多用配置
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());

        List<Future> futures = new ArrayList<>();
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
            ticketService.selectBaseTicketByImageIds(tenantId, ids).forEach(ticketEntity -> {
                futures.add(imageThreadPool.submit(() -> {
                    try {
                        //异步线程 设置tenantCode
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, ticketEntity.getTenantCode());
                        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticketEntity.getInvoiceNo())
                                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticketEntity.getInvoiceCode())
                                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, "-")
                                .field(EntityMeta.Ticket.EXCEPTION_STATUS.code(), ConditionOp.eq, YesOrNoEnum.NO.getCode())
                                .build();
                        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), conditionQueryRequest);

                        // The used amount is read before any delete so that the bill can still be
                        // recalculated with it.
                        BigDecimal usedAmount = ticketEntity.getUsedAmount();
                        //删除原票数据
                        if (ValidatorUtil.isNotEmpty(mapList)) {
                            List<TicketEntity> ticketEntityList = Arrays.asList(ticketEntity);
                            handleTicketRepeatAndReuse(tenantId, ticketEntityList, OperateEnum.DELETE, ticketEntity.getBillCode());
                            //原票数据
                            ticketService.deleteBaseTicketByID(ticketEntity.getId());
                            imageService.deleteImages(Arrays.asList(ticketEntity.getImageId()));
                        }
                        //计算单据
                        calculateAmount(tenantId, BeanUtils.convertJSON(ticketEntity), usedAmount, OperateEnum.UN_HOOK);

                        //1.被复用影像，第1张影像的待匹配发票，不变更复用标识
                        //2.被复用影像，第2、3张影像（被复用影像）的待匹配发票，解除复用标识后，不影像待匹配发票的行为
                        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsReuse())) {
                            return;
                        }
                        ConditionQueryRequest request = new RequestBuilder()
                                .field("reuse_tag", ConditionOp.eq, ticketEntity.getReuseTag()).build();
                        List<Map<String, Object>> tickets = ticketService.selectByCondition("ticket", request);

                        // If only one ticket still carries this reuse tag, it can no longer be a
                        // group. The flag and the tag are cleared on it, and this image is kept.
                        if (tickets.size() == 1) {
                            Long ticketId = Long.parseLong(String.valueOf(tickets.get(0).get("id")));
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.NO.getCode());
                            update.put("reuse_tag", "");
                            ticketService.updateTicketByParam(ticketId, "ticket", update);
                            return;
                        }

                        //删除ids中的影像和原票数据
                        ids.remove(ticketEntity.getImageId());
                        deleteImageAndTicketByImageIds(tenantId, Arrays.asList(ticketEntity.getImageId()));

                        // The query is run again after the delete, because the removal may leave a
                        // single member that must lose its reuse flag.
                        tickets = ticketService.selectByCondition("ticket", request);

                        if (tickets.size() == 1) {
                            Long ticketId = Long.parseLong(String.valueOf(tickets.get(0).get("id")));
                            Map<String, Object> update = new HashMap<>();
                            update.put("is_reuse", YesOrNoEnum.NO.getCode());
                            update.put("reuse_tag", "");
                            ticketService.updateTicketByParam(ticketId, "ticket", update);
                        }
                    } finally {
                        contextService.clear();
                    }
                }));
            });

            /**同步等待*/
            for (Future future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error("异步执行异常", e);
                }
            }
        }

        //更新影像

        imageService.unhookImages(tenantId, billCode, ids);

        //把发票取消关联，但不更新影像状态
        ticketService.updateBaseTicketBillCodeByImageIds(ids, tenantId, "-", null);

        //处理发票状态
        checkTicketRepeatAndReuse(tenantId, ids, OperateEnum.UN_HOOK, billCode);

        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", "影像脱挂重算单据");
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));
        // The bill's exception state is recalculated asynchronously through the queue. The tenant
        // code goes in a header so the consumer can pick the tenant.
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap, headers);

        return true;
    }

    /**
     * 影像脱挂后按发票的重复标识处理发票与影像
     */
    @Override
    public boolean unhookRepeatImages(Long tenantId, String billCode, List<Long> imageIds) {

        // Each ticket is handled on its own: no repeat tag, no other ticket sharing the tag, or
        // all sharers unbound all lead to a plain unhook.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);

        ticketEntityList.stream().forEach(ticketEntity -> {
            //重复标识为空，正常发票处理
            if (ValidatorUtil.isEmpty(ticketEntity.getRepeatTag())) {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());

                // The used amount is returned to the balance, and the ticket update is written
                // only when both amounts are present. Example: a balance of 30 plus a used amount
                // of 70 gives a new balance of 100. If either amount is missing, the unhook fields
                // are not saved either.
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                // The image's bill code is reset even when the ticket update above was skipped.
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }

            // Tickets with a repeat tag look up the other tickets that share it.
            List<Map<String, Object>> mapList = ticketService.selectTicketByRepeatTag(tenantId, ticketEntity.getRepeatTag(), EntityMeta.Ticket.code());
            //没有同重复属性的发票
            if (ValidatorUtil.isEmpty(mapList)) {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }

            //查找是否有发票绑定了单据，绑定了删除此影像和发票信息，没绑定则取消关联
            List<Map<String, Object>> emptyBillCodeList = mapList.stream().filter(stringObjectMap -> {
                return !"-".equals(stringObjectMap.get(EntityMeta.Ticket.BILL_CODE.code()));
            }).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(emptyBillCodeList)) {
                //删除此影像和及其发票信息
                deleteImageAndTicketByImageIds(tenantId, Arrays.asList(ticketEntity.getImageId()));
                return;
            } else {
                //把发票取消关联，更新影像状态为待匹配
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                update.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
                update.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                update.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), YesOrNoEnum.YES.getCode());
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBalanceAmount()) && ValidatorUtil.isNotEmpty(ticketEntity.getUsedAmount())) {
                    BigDecimal balanceAmount = ticketEntity.getBalanceAmount().add(ticketEntity.getUsedAmount());
                    update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                    ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                }

                JSONObject updateImage = new JSONObject();
                updateImage.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                imageService.updateByParam(ticketEntity.getImageId(), updateImage);
                return;
            }
        });
        return true;
    }

    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // If none of the images has a ticket, all of them are deleted.
        if (CollectionUtils.isEmpty(entityList)) {
            deleteImages(tenantId, imageIds);
        } else {
            List<Long> tempIdList = imageIds.stream().filter(r -> {
                return !entityList.stream().anyMatch(i -> i.getImageId().equals(r));
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(tempIdList)) {
                deleteImages(tenantId, tempIdList);
            }
        }
    }

    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds) {
        //判断是否需要处理复用
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
        if (!isSupport) {
            return;
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if (CollectionUtils.isEmpty(ticketList)) {
            return;
        }
        //获取发票重复属性字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        //字典的code=发票代码，itemValue=重复属性字段
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketList.forEach(item -> {
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
            // A ticket is skipped when it has no detail row or when its ticket code has no
            // repeat-field entry in the dictionary.
            if (null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())) {
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                //获取同重复属性的发票数据
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, new RequestBuilder());
                if (CollectionUtils.isEmpty(itemList)) {
                    return;
                }
                List<Map<String, Object>> hookedList = Lists.newArrayList();
                List<Map<String, Object>> unReuseList = Lists.newArrayList();
                List<Map<String, Object>> reuseList = Lists.newArrayList();
                itemList.forEach(r -> {
                    // The is_reuse check comes first, so a row that is both reused and hooked is
                    // counted as reused. The toString calls need is_reuse and is_hooked to be
                    // non-null in every returned map.
                    if (YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())) {
                        reuseList.add(r);
                    } else if (YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())) {
                        hookedList.add(r);
                    } else {
                        unReuseList.add(r);
                    }
                });

                if (!CollectionUtils.isEmpty(reuseList)) {
                    //至少2条已复用发票才保留复用，否则按不复用处理
                    if (reuseList.size() >= 2) {
                        reuseList.addAll(hookedList);
                    } else {
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                } else {
                    // With no reused rows, the hooked rows become a reuse group only if some bill
                    // holding a repeat-flagged hooked row is locked or submitted. Example: two
                    // hooked repeats on bills A and B, with B submitted, gives a count of 1, so
                    // both rows get the reuse flag.
                    List<String> billCodes = hookedList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()))
                            .map(r -> r.get("bill_code").toString())
                            .distinct().collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(billCodes)) {
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        if (lookCount > 0) {
                            reuseList.addAll(hookedList);
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(reuseList)) {
                    // One fresh tag is shared by every row in this group, which is what later
                    // queries on reuse_tag use to find the members.
                    String uuId = UUID.randomUUID().toString();
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        // The reuse record is written and relation rows are removed only when the
                        // update touched a row, so a ticket that no longer exists gets no reuse
                        // record.
                        if (updateCount > 0) {
                            BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, ticketCode, uuId, tenantId,
                                    r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            //复用发票时，删除发票下关联信息
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                if (!CollectionUtils.isEmpty(unReuseList)) {
                    // The map is shared by every ticket in this call, so the reuse pass above may
                    // already have put is_repeat and repeat_tag into it. Those keys stay in the
                    // map here; only is_reuse and reuse_tag are overwritten before the non-reused
                    // rows are updated.
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    unReuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if (updateCount > 0) {
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
            }
        });
    }

}
