/*
 * Sends bill notices in batches for one tenant, with the notice type, the strictness of the checks
 * and the actual sending left to subclasses. batchSend loads the tenant's notice config and the
 * named bills, keeps only bills that have a creator email, and groups them by that email. For each
 * address it tries that address's bills in order until one send succeeds. A per-bill daily send
 * cap is kept in Redis under a key built from the notice type and bill code, and it expires at the
 * end of the day. sendEmail is a shared helper that sendNotice implementations can call.
 */
package com.calnelor.elephant.image.core.domain.bill;

import cn.hutool.core.date.DateUtil;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillNoticeConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.NoticeTypeEnum;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.bill.bean.NoticeResult;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.message.MessageFactory;
import com.calnelor.general.message.enums.SendType;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.message.model.MessageContext;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBillNoticeService {

    private static final Logger log = LoggerFactory.getLogger(AbstractBillNoticeService.class);

    /**
     * 前期校验
     *
     * @return 只执行通知给提单人邮箱(需验证) true/false
     */
    protected abstract boolean check();

    /**
     * 通知类型
     */
    protected abstract NoticeTypeEnum noticeType();

    /**
     * 批量发送通知
     */
    public NoticeResult batchSend(Long tenantId, List<String> billCodes, String content) {

        BillService billService = SpringCtxUtil.getBean(BillService.class);

        BillNoticeConfig noticeConfig = SpringCtxUtil.getBean(ConfigService.class).selectDictObj(tenantId, DictEnum.BILL_SUBMIT_COMPARE_CONFIG.getCode(), BillNoticeConfig.class);
        List<BaseBill> bills = Lists.newArrayList();
        List<BaseBill> billCreatorEmails = Lists.newArrayList();
        // When check() returns true, each unmet precondition goes through a ValidateUtils check
        // with a message. Otherwise the same conditions (config missing or disabled, no bills, no
        // creator emails) make the method return null.
        if (check()) {
            ValidateUtils.checkNotNull(noticeConfig, "单据通知未配置");
            ValidateUtils.checkArgument(noticeConfig.enabled(noticeType().getValue()), "单据通知开关未启用");

            bills.addAll(billService.selectBillDataByBillCodes(tenantId, billCodes, EntityMeta.CompareBaseBill.code()));
            ValidateUtils.checkNotEmpty(bills, "未找到有效单据");

            billCreatorEmails.addAll(bills.stream().filter(p -> StringUtils.isNotBlank(p.getBillCreateEmail())).collect(Collectors.toList()));
            ValidateUtils.checkNotEmpty(billCreatorEmails, "提单人邮箱为空");
        } else {
            if (null == noticeConfig || !noticeConfig.enabled(noticeType().getValue())) {
                return null;
            }

            bills.addAll(billService.selectBillDataByBillCodes(tenantId, billCodes, EntityMeta.CompareBaseBill.code()));
            if (CollectionUtils.isEmpty(bills)) {
                return null;
            }

            billCreatorEmails.addAll(bills.stream().filter(p -> StringUtils.isNotBlank(p.getBillCreateEmail())).collect(Collectors.toList()));
            if (CollectionUtils.isEmpty(billCreatorEmails)) {
                return null;
            }
        }

        List<Map<String, String>> failedList = Lists.newArrayList();
        // A null max turns the daily cap off entirely, and then Redis is neither read nor written.
        Integer max = noticeConfig.max(noticeType().getValue());

        // Atomic counters are used because the forEach lambda cannot reassign captured local ints.
        AtomicInteger countSuc = new AtomicInteger();
        AtomicInteger countFailed = new AtomicInteger();
        RedisUtils redisUtils = SpringCtxUtil.getBean(RedisUtils.class);
        // groupingBy keeps each address's bills in their list order, so that order decides which
        // bill is tried first.
        Map<String, List<BaseBill>> billEmailMap = billCreatorEmails.stream().collect(Collectors.groupingBy(BaseBill::getBillCreateEmail));
        billEmailMap.forEach((k, v) -> {

            // The loop breaks on the first success, so each address gets at most one notice per
            // call. For example, with bills A, B and C where A is at the cap, B's send fails and C
            // succeeds, the counts become 1 success and 2 failed.
            for (BaseBill bill : v) {
                Map<String, String> failedMap = Maps.newHashMap();
                failedMap.put("billCode", bill.getBillCode());
                // The key is per bill code rather than per email, so the cap limits how often a
                // single bill is notified.
                String key = "notice:" + noticeType().getValue() + ":" + bill.getBillCode();
                int count = 0;
                if (null != max) {
                    // A missing key counts as 0 sends today.
                    count = Optional.ofNullable(redisUtils.get(key)).map(GeneralUtil::asInteger).orElse(0);
                    if (count >= max) {
                        countFailed.incrementAndGet();
                        failedMap.put("remark", String.format("今天已发送过%s次", count));
                        failedList.add(failedMap);
                        continue;
                    }
                }
                Tuple2<Boolean, String> tuple2 = sendNotice(noticeConfig, bill, content);
                if (!tuple2._1) {
                    countFailed.incrementAndGet();
                    failedMap.put("remark", tuple2._2);
                    failedList.add(failedMap);
                } else {
                    countSuc.incrementAndGet();
                    if (null != max) {
                        count++;
                        // The set overwrites the counter and resets its TTL to the seconds left
                        // today, so the count starts over daily. For example, with max 2 and a
                        // stored count of 1, this stores 2, and the next call skips the bill as
                        // already sent 2 times.
                        redisUtils.set(key, count, getExpireSecond());
                    }
                    break;
                }
            }

        });

        // Each failedList entry holds billCode and, when a reason is known, a remark.
        return NoticeResult.builder().countSuc(countSuc.get()).countFailed(countFailed.get()).failedList(failedList).build();
    }

    /**
     * 单据通知动态信息
     */
    protected abstract Tuple2<Boolean, String> sendNotice(BillNoticeConfig noticeConfig, BaseBill bill, String content);

    /**
     * 公共的发送邮件
     */
    protected Tuple2<Boolean, String> sendEmail(MessageContext messageContext) {

        try {
            CommonResponse response = SpringCtxUtil.getBean(MessageFactory.class).send(SendType.Email, messageContext);
            // The message response code is compared against the OK constant of the basecommon
            // CommonResponse, which is a different class from the imported one.
            if (com.calnelor.elephant.basecommon.process.response.CommonResponse.OK.equals(response.getCode())) {
                return Tuple.of(true, null);
            } else {
                return Tuple.of(false, response.getMessage());
            }
        } catch (Exception e) {
            // Exceptions are not rethrown; they become a false result carrying the exception
            // message, which batchSend records as the remark.
            log.error("单据通知 邮件发送异常:{}", e.getMessage(), e);
            return Tuple.of(false, e.getMessage());
        }
    }

    /**
     * Returns the whole seconds until the end of today. For example, at 23:00:00.000 the end of
     * day is 23:59:59.999, giving 3599999 ms, which truncates to 3599 seconds.
     */
    private long getExpireSecond() {
        Date now = new Date();
        long startTime = now.getTime();
        long endTime = DateUtil.endOfDay(now).getTime();
        return (endTime - startTime) / 1000;
    }
}
