/*
 * Tracks how much of an invoice's amount has been used (the "used amount") and how much is still
 * left (the "balance") when the same invoice is recorded as several tickets in multipurpose mode.
 * getMainTicket gives copy tickets their main ticket's balance. It tries the same batch first,
 * then Redis, then a ticket query whose results are cached for five minutes. The init, delete and
 * edit paths each take a Redis lock built by MultipurposeAmount, so that tickets for the same
 * invoice are not changed at the same moment. getRepeatTicket finds the duplicates, and
 * updateBalanceAmount writes the shared balance onto them. The init and delete paths add their
 * lock key to the caller's lockKeyList and leave the release to the caller, while editUsedAmount
 * takes and releases its own lock.
 */
package com.calnelor.elephant.image.core.domain.multipurpose;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.util.LogUtil;
import com.calnelor.elephant.image.core.domain.collaboration.CooperationService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.multipurpose.pl.MultipurposeAmount;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.util.MathUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.common.ApplicationContextHolder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CheckStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.MultipurposeTicketModel;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MultipurposeService {

    private static final Logger log = LoggerFactory.getLogger(MultipurposeService.class);

    private final ConfigSettingsService configSettingsService;

    private final ConfigDictionaryService configDictionaryService;

    private final TicketService ticketService;

    private final CooperationService cooperationService;

    /**
     * Used in two ways: as a key/value cache for balances in getMainTicket, and for the
     * distributed locks taken in the amount handlers.
     */
    private final RedisUtils redisUtils;

    /**
     * 副本发票根据imageId查询主票余额使用
     */
    private final String queryImageIdForBalanceAmount = "queryImageIdForBalanceAmount";
    /**
     * 副本发票查询查询主票余额缓存5分钟
     */
    private final int expireBalanceAmountTime = 5;
    /**
     * 副本发票是否使用自己余额
     */
    @Value("${image.openapi.copyTicket.useBalanceAmount.enable:true}")
    private boolean copyTicketUseSelfBalanceAmount;

    public boolean isCopyTicketUseSelfBalanceAmount() {
        return copyTicketUseSelfBalanceAmount;
    }

    /**
     * 根据imageId批量查询主票的余额
     * 如果没有主票 存入缓存中 过期时间5分钟
     */
    public Map<Object, Object> getMainTicket(List<Map<String, Object>> ticketList) {
        // The flag defaults to true. In that case no lookup is done, the input maps are left
        // untouched, and each copy ticket keeps its own balance.
        if (copyTicketUseSelfBalanceAmount) {
            return new HashMap<>();
        }
        // A ticket whose copy flag is missing or not true counts as a main ticket, because
        // MapUtils.getBoolean gives null for an absent key and Boolean.TRUE.equals(null) is false.
        List<Map<String, Object>> mainTicketList = ticketList.stream().filter(t -> !Boolean.TRUE.equals(
                MapUtils.getBoolean(t, EntityMeta.Ticket.COPY_FLAG.code()))).collect(Collectors.toList());
        List<Map<String, Object>> copyTicketList = ticketList.stream().filter(t -> Boolean.TRUE.equals(
                MapUtils.getBoolean(t, EntityMeta.Ticket.COPY_FLAG.code()))).collect(Collectors.toList());
        List<Object> imageIds = new ArrayList<>();
        Map<Object, Object> balanceByImageId = new HashMap<>(ticketList.size());
        String flag = "0";
        for (Map<String, Object> ticketMap : copyTicketList) {
            String imageId = MapUtils.getString(ticketMap, EntityMeta.Ticket.IMAGE_ID.code());
            String mainImageId = MapUtils.getString(ticketMap, EntityMeta.Ticket.MAIN_IMAGE_ID.code());
            // A main image id equal to "0" makes the lookup use the copy ticket's own image id.
            // Any other value is used as given.
            Object targetMainImageId = StringUtils.equals(flag, mainImageId) ? imageId : mainImageId;
            // The first main ticket in the same batch with a matching image id wins. Its balance
            // string must parse as a BigDecimal. The copy ticket map is updated in place, and the
            // result is keyed by the copy ticket's own image id.
            Optional<Map<String, Object>> mainTicket = mainTicketList.stream()
                .filter(t -> targetMainImageId.equals(t.get(EntityMeta.Ticket.IMAGE_ID.code()))).findFirst();
            if (mainTicket.isPresent()) {
                BigDecimal balanceAmount = new BigDecimal(
                    MapUtils.getString(mainTicket.get(), EntityMeta.Ticket.BALANCE_AMOUNT.code()));
                ticketMap.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                balanceByImageId.put(imageId, balanceAmount);
                continue;
            }
            // Two cache prefixes are checked in order. The second one,
            // queryImageIdForBalanceAmount, is the one this method writes below.
            BigDecimal balanceAmount = getCacheBalanceAmount(targetMainImageId, "imageIdForBalanceAmount");
            if (balanceAmount != null) {
                ticketMap.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                balanceByImageId.put(imageId, balanceAmount);
                continue;
            }
            BigDecimal balanceAmountSearch = getCacheBalanceAmount(targetMainImageId, queryImageIdForBalanceAmount);
            if (balanceAmountSearch != null) {
                ticketMap.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmountSearch);
                balanceByImageId.put(imageId, balanceAmountSearch);
                continue;
            }
            // Ids are collected here only when neither the batch nor the cache could resolve them.
            // The list may hold repeats, which are removed by distinct() in the query.
            imageIds.add(targetMainImageId);
        }
        if (imageIds.isEmpty()) {
            return balanceByImageId;
        }
        // A single IN query fetches all the unresolved main tickets at once.
        ConditionQueryRequest request = new RequestBuilder()
            .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, imageIds.stream().distinct()).build();
        List<Map<String, Object>> tickets = ticketService
            .selectByCondition(EntityMeta.Ticket.code(), request);
        // Each main ticket found is cached and added to the result under the main ticket's image
        // id, not the copy's, and the copy ticket maps are not filled in this pass. For example,
        // if copy C points to main M and M is found only by this query, the result gets M mapped
        // to its balance. A later call within five minutes finds M in the cache and then maps C to
        // that balance.
        tickets.forEach(t -> {
            Object ticketImageId = t.get(EntityMeta.Ticket.IMAGE_ID.code());
            BigDecimal ticketBalanceAmount = new BigDecimal(
                MapUtils.getString(t, EntityMeta.Ticket.BALANCE_AMOUNT.code()));
            String balanceAmountSearchKey = formatCacheKey(queryImageIdForBalanceAmount, ticketImageId);
            // Set and expire are two separate calls, so the key has no expiry until the second
            // call runs.
            redisUtils.setBigDecimal(balanceAmountSearchKey, ticketBalanceAmount);
            redisUtils.expireBigDecimal(balanceAmountSearchKey, expireBalanceAmountTime, TimeUnit.MINUTES);
            balanceByImageId.put(t.get(EntityMeta.Ticket.IMAGE_ID.code()), ticketBalanceAmount);
        });
        return balanceByImageId;
    }

    /**
     * 获取缓存的余额
     *
     */
    private BigDecimal getCacheBalanceAmount(Object targetMainImageId, String cacheKey) {
        // Builds a key such as "queryImageIdForBalanceAmount:123". A cache miss comes back as
        // null.
        String balanceAmountKey = formatCacheKey(cacheKey, targetMainImageId);
        BigDecimal balanceAmount = redisUtils.getBigDecimal(balanceAmountKey);
        log.info("copy ticket get main imageId:{} {} cache 余额:{}", targetMainImageId, cacheKey, balanceAmount);
        return balanceAmount;
    }

    /**
     * 格式化缓存key
     *
     */
    private String formatCacheKey(String cacheKey, Object targetMainImageId) {
        return String.format("%s:%s", cacheKey, targetMainImageId);
    }

    /**
     * @Description: 自己判断是否是多用途发票模式
     */
    public boolean isMultipurposeEnabled(Long tenantId) {
        // Reads the tenant setting with YesNo._0's code as the default. The mode counts as enabled
        // only when the value equals YesNo._1's code, and only then is the log context tagged.
        String isMultipurposeTicket = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(),
                String.class, YesNo._0.getCode());
        boolean result =  YesNo._1.getCode().equals(isMultipurposeTicket);
        if (result) {
            LogUtil.attachIsMultiPurposeTicket(true);
        }
        return result;
    }

    /**
     * @Description: 初始化 多用途发票 计算提报金额
     */
    public Either<Boolean, Map<String, Object>> handleMultipurposeAmountWhenInit(JSONObject ticketData, List<String> lockKeyList) {
        // Either.left(false) means no amounts were computed. It is returned both when the mode is
        // off and when the lock cannot be taken.
        boolean getLock = false;
        boolean isMultipurposeEnabled = isMultipurposeEnabled(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()));
        if (!isMultipurposeEnabled) {
            return Either.left(false);
        }
        MultipurposeAmount multipurposeAmount = MultipurposeAmount.builder()
                .tenantId(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()))
                .invoiceCode(ticketData.getString(EntityMeta.Ticket.INVOICE_CODE.code()))
                .invoiceNo(ticketData.getString(EntityMeta.Ticket.INVOICE_NO.code()))
                .ticketCode(ticketData.getString(EntityMeta.Ticket.TICKET_CODE.code())).build();
        LogUtil.attachPublic(IsPublic.fromCode(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code())));

        /**
         * 不是发票则 余额为1 提报金额为0
         */
        Map<String, Object> updateData = new HashMap<>();
        // Tickets that are not invoices skip the lock and the duplicate lookup and get a fixed
        // balance of 1 and a used amount of 0.
        if (!EntityMeta.TicketInvoice.code().equals(multipurposeAmount.getTicketCode())) {
            updateData.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), 1);
            updateData.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
            return Either.right(updateData);
        }
        LogUtil.attachPublic(IsPublic.fromCode(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code())));
        String lockKey = multipurposeAmount.getLockKey();
        /* 加锁避免并发下多张相同发票同时取到相同的提报金额和余额
         */
        try {
            // The lock key is added to lockKeyList once the call returns, whether or not the lock
            // was obtained. This method never releases the lock, so the caller owns the release.
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 6000, 3, 1500);
            lockKeyList.add(lockKey);
        } catch (Exception e) {
            LogUtil.attachLogPoint("lockerror", lockKey);
            log.error("handleAmount获取锁失败，lockKey:{}", lockKey);
        }
        if (!getLock) {
            return Either.left(false);
        }
        // Duplicates of this ticket, found by matching the string form of their ids against this
        // ticket's id, so the ticket never counts itself.
        List<Map<String, Object>> mapList = getRepeatTicket(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()), ticketData)
                .stream().filter(map -> !map.get(EntityMeta.Ticket.ID.code()).toString()
                        .equals(ticketData.getString(EntityMeta.Ticket.ID.code()))).collect(Collectors.toList());
        BigDecimal balanceAmount = BigDecimal.ZERO;
        BigDecimal usedAmount = BigDecimal.ZERO;
        // An empty balance is taken as zero. This value only serves as the "before" figure in the
        // balance change log.
        BigDecimal beforeBalanceAmount = ValidatorUtil.isEmpty(ticketData.get(EntityMeta.Ticket.BALANCE_AMOUNT.code())) ? BigDecimal.ZERO : ticketData.getBigDecimal(EntityMeta.Ticket.BALANCE_AMOUNT.code());
        BigDecimal amountWithTax = ValidatorUtil.isEmpty(ticketData.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code())) ? BigDecimal.ZERO : ticketData.getBigDecimal(EntityMeta.Ticket.AMOUNT_WITH_TAX.code());
        // For example, with no duplicates and an amount with tax of 100: if IsPublic is _0, the
        // balance is 100 and the used amount 0; any other IsPublic value gives a used amount of
        // 100 and a balance of 0.
        if (ValidatorUtil.isEmpty(mapList)) {
            // 未查询到重复发票，发票金额按是否对公计入余额或提报金额
            if (IsPublic._0.getCode().equals(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code()))) {
                usedAmount = BigDecimal.ZERO;
                balanceAmount = amountWithTax;
            } else {
                usedAmount = amountWithTax;
                balanceAmount = BigDecimal.ZERO;
            }
        } else {
            // 查询到重复单据，优先取已验真通过单据的余额
            Optional<Map<String, Object>> any = mapList.stream().filter(map -> map.get(EntityMeta.Ticket.CHECK_STATUS.code())
                    .toString().equals(CheckStatus._2.getCode())).findFirst();
            if (any.isPresent()) {
                balanceAmount = MathUtils.getBigDecimal(any.get().get(EntityMeta.Ticket.BALANCE_AMOUNT.code()));
            } else {
                balanceAmount = amountWithTax;
            }
            if (IsPublic._0.getCode().equals(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code()))) {
                usedAmount = BigDecimal.ZERO;
            } else {
                usedAmount = balanceAmount;
                balanceAmount = BigDecimal.ZERO;
            }
        }
        // Only the returned map holds the new values, so the caller must persist them.
        updateData.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
        updateData.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
        LogUtil.attachMultipurposeUsedAmountChanged(BigDecimal.ZERO, usedAmount, ticketData.getLong(EntityMeta.Ticket.ID.code()));
        LogUtil.attachMultipurposeBalanceAmountChanged(beforeBalanceAmount, balanceAmount, Collections.singletonList(ticketData.getLong(EntityMeta.Ticket.ID.code())));
        return Either.right(updateData);
    }


    /**
     * @Description: 处理删除时 多用途票可提报金额和余额
     */
    public Either<String, Boolean> handleMultipurposeAmountWhenDelete(JSONObject ticketData, List<String> lockKeyList) {
        boolean getLock = false;
        boolean isMultipurposeEnabled = isMultipurposeEnabled(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()));
        MultipurposeAmount multipurposeAmount = MultipurposeAmount.builder()
                .tenantId(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()))
                .invoiceCode(ticketData.getString(EntityMeta.Ticket.INVOICE_CODE.code()))
                .invoiceNo(ticketData.getString(EntityMeta.Ticket.INVOICE_NO.code()))
                .ticketCode(ticketData.getString(EntityMeta.Ticket.TICKET_CODE.code())).build();
        // The tenant setting is read even for tickets that are not invoices. Both disabled mode
        // and non-invoice tickets end as right(true), meaning there is nothing to do.
        if (!isMultipurposeEnabled || !EntityMeta.TicketInvoice.code().equals(multipurposeAmount.getTicketCode())) {
            return Either.right(true);
        }
        String multipurposeTicketModel = configSettingsService.select(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()),
                EntityMeta.ConfigSettings.MULTIPURPOSE_TICKET_MODEL.code(), String.class, MultipurposeTicketModel._0.getCode());
        // When the tenant's multipurpose model is _1, the ticket is left as it is.
        if (MultipurposeTicketModel._1.getCode().equals(multipurposeTicketModel)) {
            LogUtil.attachMultipurposeModel(MultipurposeTicketModel.fromCode(multipurposeTicketModel));
            return Either.right(true);
        }
        // 提报金额为空或为0则无需处理
        BigDecimal usedAmount = ticketData.getBigDecimal(EntityMeta.Ticket.USED_AMOUNT.code());
        // compareTo is used, so a used amount of 0.00 also counts as zero and is skipped.
        if (usedAmount == null || BigDecimal.ZERO.compareTo(usedAmount) == 0) {
            return Either.right(true);
        }
        // 未验真通过的不处理
        if (!CheckStatus._2.code().equals(ticketData.getString(EntityMeta.Ticket.CHECK_STATUS.code()))) {
            return Either.right(true);
        }
        LogUtil.attachPublic(IsPublic.fromCode(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code())));
        // 只处理 IsPublic 为 _2 的发票
        if (!IsPublic._2.getCode().equals(ticketData.getString(EntityMeta.Ticket.IS_PUBLIC.code()))) {
            return Either.right(true);
        }
        String lockKey = multipurposeAmount.getLockKey();
        try {
            // This lock waits less than the one used on init. A failure is reported to the caller
            // as a left message, not as false.
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 2000, 1, 300);
            lockKeyList.add(lockKey);
        } catch (Exception e) {
            LogUtil.attachLogPoint("lockerror", lockKey);
            log.error("handleAmount获取锁失败，lockKey:{}", lockKey);
        }
        if (!getLock) {
            return Either.left("当前有人在处理相同单证，稍后再处理");
        }
        Map<String, Object> updateData = new HashMap<>(2, 1);
        // Only duplicates with IsPublic _2, not counting this ticket, share in the returned
        // balance.
        List<Map<String, Object>> mapList = getRepeatTicket(ticketData.getLong(EntityMeta.Ticket.TENANT_ID.code()), ticketData)
                .stream().filter(map -> IsPublic._2.getCode().equals(MapUtils.getString(map,EntityMeta.Ticket.IS_PUBLIC.code())))
                .filter(map -> !map.get(EntityMeta.Ticket.ID.code()).toString()
                        .equals(ticketData.getString(EntityMeta.Ticket.ID.code()))).collect(Collectors.toList());
        BigDecimal balanceAmount = ticketData.getBigDecimal(EntityMeta.Ticket.BALANCE_AMOUNT.code());
        // The used amount goes back into the balance. For example, used 30 and balance 70 give a
        // new balance of 100 and a used amount of 0, and 100 is also set on every matching
        // duplicate. The balance must not be null here, or add fails.
        BigDecimal newBalanceAmount = usedAmount.add(balanceAmount);
        updateData.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
        updateData.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
        //更新原票
        ticketService.updateTicketByParam(ticketData.getLong(EntityMeta.Ticket.ID.code()),
                EntityMeta.Ticket.code(), updateData);
        List<Long> ticketIds = mapList.stream().map(map -> Long.valueOf(map.get("id").toString())).collect(Collectors.toList());
        updateBalanceAmount(ticketIds, newBalanceAmount);
        // The log lists the deleted ticket's id first, then the ids of the duplicates.
        LogUtil.attachMultipurposeBalanceAmountChanged(balanceAmount, newBalanceAmount, Lists.asList(ticketData.getLong(EntityMeta.Ticket.ID.code()), ticketIds.toArray(new Long[]{})));
        LogUtil.attachMultipurposeUsedAmountChanged(usedAmount, BigDecimal.ZERO, ticketData.getLong(EntityMeta.Ticket.ID.code()));
        return Either.right(true);
    }

    /**
     * @Description: 获取可能重复的发票
     */
    protected List<Map<String, Object>> getRepeatTicket(Long tenantId, JSONObject invoiceMain) {
        // Reads the raw "ticket_code" key from the JSON.
        String ticketCode = invoiceMain.getString("ticket_code");
        // 获取去重字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        // 初始化企业去重字段配置
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
        // 校验当前租户是否作重复校验配置
        if (!dictionaryMap.containsKey(ticketCode)) {
            return Lists.newArrayList();
        }
        //找到重复发票的关键字段 返回
        String configField = dictionaryMap.get(ticketCode).getItemValue();
        RequestBuilder builder = new RequestBuilder();
        return ticketService.getRepeatHookedTicketData(ticketCode, tenantId, invoiceMain, configField,builder);
    }

    /**
     * Returns an error message on the left, or the new (used amount, balance) pair on the right.
     */
    public Either<String, Tuple2<BigDecimal, BigDecimal>> editUsedAmount(Ticket ticket, BigDecimal usedAmount) {
        if (!CheckStatus._2.code().equals(ticket.getCheckStatus())) {
            return Either.left("该发票未验真通过，无法修改提报金额");
        }
        // compareTo ignores scale, so changing 10 to 10.00 counts as no change.
        if (usedAmount.compareTo(ticket.getUsedAmount()) == 0) {
            return Either.left("提报金额没有变化");
        }
        MultipurposeAmount multipurposeAmount = MultipurposeAmount.builder().tenantId(ticket.getTenantId())
                .invoiceCode(ticket.getInvoiceCode()).invoiceNo(ticket.getInvoiceNo()).build();
        String lockKey = multipurposeAmount.getLockKey();
        // Unlike the init and delete paths, a lock failure here returns at once, and the lock is
        // released by this method, not by a caller's list.
        boolean getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 3000, 1, 1000);
        if (!getLock) {
            LogUtil.attachLogPoint("lockerror", lockKey);
            log.error("editUsedAmount获取锁失败，lockKey:{}", lockKey);
            return Either.left("此刻有其他人在修改提报金额");
        }

        //修改后的提报金额，大于实际可提金额，无法保存
        if (usedAmount.compareTo(ticket.getUsedAmount().add(ticket.getBalanceAmount())) == 1) {
            redisUtils.releaseDistributedLock(lockKey, lockKey);
            return Either.left("您修改的个人可提报金额大于可提报金额，无法保存.");
        }

        // 余额 = 可用金额 - 本次提报金额
        BigDecimal balanceAmount = ticket.getUsedAmount().add(ticket.getBalanceAmount()).subtract(usedAmount);
        LogUtil.attachMultipurposeUsedAmountChanged(ticket.getUsedAmount(), usedAmount, ticket.getId());
        try {
            // Duplicates are found by repeat tag, not through getRepeatTicket. The edited ticket
            // is filtered out by id before the balance is shared.
            List<Map<String, Object>> repeatTicketMap = ticketService.selectTicketByRepeatTag(ticket.getTenantId(), ticket.getRepeatTag(), EntityMeta.Ticket.code());
            if (ValidatorUtil.isNotEmpty(repeatTicketMap)) {
                List<Long> ticketIds = repeatTicketMap.stream().filter(map -> !map.get(EntityMeta.Ticket.ID.code()).toString().equals(ticket.getId().toString())).map(map -> Long.valueOf(map.get("id").toString())).collect(Collectors.toList());
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
                update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                //更新原票
                ticketService.updateTicketByParam(ticket.getId(),
                        EntityMeta.Ticket.code(), update);
                // The other duplicates receive only the new balance; their used amounts are not
                // touched.
                updateBalanceAmount(ticketIds, balanceAmount);
                LogUtil.attachMultipurposeBalanceAmountChanged(ticket.getBalanceAmount(), balanceAmount, Lists.asList(ticket.getId(), ticketIds.toArray(new Long[]{})));
            } else {
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Ticket.USED_AMOUNT.code(), usedAmount);
                update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                //更新原票
                ticketService.updateTicketByParam(ticket.getId(),
                        EntityMeta.Ticket.code(), update);
                LogUtil.attachMultipurposeBalanceAmountChanged(ticket.getBalanceAmount(), balanceAmount, Lists.newArrayList(ticket.getId()));
            }
        } finally {
            // Runs even if an update throws, so the lock is not held until it expires.
            redisUtils.releaseDistributedLock(lockKey, lockKey);
        }
        /**
         * 存在提报金额校验异常或提报金额改为0时 重新校验异常预警
         */
        if (StringUtils.contains(ticket.getExceptionKey(), "used_amount_check") || usedAmount.compareTo(BigDecimal.ZERO) == 0) {
            cooperationService.checkTicketExceWarnAsync(ticket.getTenantCode(), ticket.getId(), ticket.getTicketCode(), "修改提报金额");
        }
        return Either.right(Tuple.of(usedAmount, balanceAmount));
    }

    /**
     * @Description: 更新可提报金额
     */
    private void updateBalanceAmount(List<Long> ticketIds, BigDecimal balanceAmount) {
        // One shared balance is written to every id in a single updateMulti call. The
        // TicketService that does the write is looked up from the application context on each
        // call, and it is a different type from the injected ticketService.
        Map<String, Object> update = new HashMap<>(1, 1);
        update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
        ApplicationContextHolder.getBean(com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService.class)
                .updateMulti(ticketIds, update, EntityMeta.Ticket.code());
    }

    public MultipurposeService(ConfigSettingsService configSettingsService,
            ConfigDictionaryService configDictionaryService, TicketService ticketService,
            CooperationService cooperationService, RedisUtils redisUtils) {
        this.configSettingsService = configSettingsService;
        this.configDictionaryService = configDictionaryService;
        this.ticketService = ticketService;
        this.cooperationService = cooperationService;
        this.redisUtils = redisUtils;
    }

}
