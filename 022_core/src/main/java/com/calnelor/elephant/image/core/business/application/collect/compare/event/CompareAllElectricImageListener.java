/*
 * Reacts to an AllElectricVoucherReadyEvent by writing the event's image URL onto the images of
 * every ticket with the same invoice number in the allowed tenants. It does this first for the
 * plain ticket and image entities and then for the compare ones. For each distinct tenant and bill
 * of the matched tickets, it sets the tenant context and reads the tenant's compare-scan config.
 * When that config's compare flag matches the current pass, it hands the bill to
 * SyncCompareService under a Redis lock keyed by bill code. All progress and error messages go
 * into one shared list that ends in the log point.
 */
package com.calnelor.elephant.image.core.business.application.collect.compare.event;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.voucher.event.AllElectricVoucherReadyEvent;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.xlog.core.model.LogContext;

import io.vavr.Tuple3;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 说明: 监听处理全电图片同步处理<br>
 *
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class CompareAllElectricImageListener {

  private final ContextService contextService;
  private final MultiOQSUtil multiOQSUtil;
  private final BaseFacade baseFacade;
  private final ImageService imageService;
  private final ConfigService configService;
  private final SyncCompareService syncCompareService;
  private final RedisUtils redisUtils;
  /**
   * Tenant codes whose tickets may be updated; when the property yields no entries, every event is
   * skipped.
   */
  @Value("${image.allElectric.allowTenants:}")
  private List<String> allowTenants;

  /**
   * 事件订阅者直接处理
   */
  @EventListener
  public void listener(AllElectricVoucherReadyEvent allElectricVoucherReadyEvent) {
    log.info("-----CompareAllElectricImageListener:{}", JSON.toJSONString(allElectricVoucherReadyEvent));
    // isAnyBlank treats null, empty and whitespace-only values alike, so an event lacking either
    // the invoice number or the URL is dropped before any query.
    if (StringUtils.isAnyBlank(allElectricVoucherReadyEvent.getInvoiceNo(),allElectricVoucherReadyEvent.getImageUrl())) {
      log.error("发票号：{}，图片：{}，数据不全无法处理"
              , allElectricVoucherReadyEvent.getInvoiceNo()
              , allElectricVoucherReadyEvent.getImageUrl());
      return;
    }
    if (CollectionUtils.isEmpty(allowTenants)) {
      log.error("没有允许更新的租户，跳过处理");
      return;
    }
    // 执行图片补偿
    List<String> businesses = new CopyOnWriteArrayList<>();
    // Both passes share one try, so an exception thrown in the non-compare pass also skips the
    // compare pass.
    multiOQSUtil.run(() -> {
      try {
        // 更新非对比工作台电票影像
        this.updateImageUrl(allElectricVoucherReadyEvent, false, businesses);
        // 更新对比工作台电票影像
        this.updateImageUrl(allElectricVoucherReadyEvent, true, businesses);
      } catch (Exception e) {
        log.error("执行图片补偿失败", e);
        businesses.add("执行图片补偿失败");
      }
    });
    // 日志埋点
    LogContext.setLogPoint("business", StringUtils.join(businesses, "\n"));
    log.info(StringUtils.join(businesses, "\n"));
  }

  /**
   * 更新图片影像
   * @param isCompare 是否对比，true：是，false：否
   */
  private void updateImageUrl(AllElectricVoucherReadyEvent allElectricVoucherReadyEvent, boolean isCompare, List<String> businesses) {
    // Example: isCompare false gives the Ticket and Image entity codes, true gives CompareTicket
    // and CompareImage; the filter field codes below come from EntityMeta.Ticket in both passes.
    String ticketBoCode = true == isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
    String imageBoCode = true == isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
    RequestBuilder ticketRequestBuilder = new RequestBuilder()
            .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, allElectricVoucherReadyEvent.getInvoiceNo());
    if (CollectionUtils.isNotEmpty(allowTenants)) {
      ticketRequestBuilder.field(EntityMeta.Ticket.TENANT_CODE.code(), ConditionOp.in, allowTenants);
    }
    // 根据发票号查询发票列表
    List<Ticket> tickets = baseFacade.findByCondition(ticketBoCode, ticketRequestBuilder.build()).getRows().stream()
            .map(Ticket::fromOQSMap)
            .collect(Collectors.toList());
    // No matching ticket ends only this pass; the other pass still runs its own query.
    if (CollectionUtils.isEmpty(tickets)) {
      businesses.add(String.format("未查询到发票：%s对应数据", allElectricVoucherReadyEvent.getInvoiceNo()));
      log.info("未查询到发票：{}对应数据", allElectricVoucherReadyEvent.getInvoiceNo());
      return;
    }
    // One image id per ticket, in ticket order; duplicates are passed as they are.
    List<Long> imageIds = tickets.stream().map(Ticket::getImageId).collect(Collectors.toList());
    // Both the file URL and its handle field receive the same event URL.
    Map<String, Object> imageUpload = new HashMap<>(1);
    imageUpload.put(EntityMeta.Image.FILE_URL.code(), allElectricVoucherReadyEvent.getImageUrl());
    imageUpload.put(EntityMeta.Image.FILE_URL_HANDLE.code(), allElectricVoucherReadyEvent.getImageUrl());
    // The returned count is reported as is, so it may differ from the number of tickets.
    int imageUpdateCount = imageService.updateMulti(imageIds, imageUpload, imageBoCode);
    businesses.add(String.format("更新成功%s条数电票影像", imageUpdateCount));
    log.info("更新成功{}条数电票影像", imageUpdateCount);
    // 计算单据、自动提交、自动稽核相关处理
    tickets.stream()
            .filter(ticket -> ValidatorUtil.isNotEmpty(ticket.getBillCode()))
            .map(ticket -> new Tuple3<>(ticket.getTenantId(), ticket.getTenantCode(), ticket.getBillCode()))
            .distinct()
            .forEach(billCode -> {
              // 记录当前租户id
              Long tenantId = billCode._1;
              // 租户编码
              String tenantCode = billCode._2;
              // 单据号
              String billCodeStr = billCode._3;
              // Tickets reaching here already have a non-empty bill code and were deduplicated by
              // (tenant id, tenant code, bill code), so each such tuple runs once per pass.
              if (ValidatorUtil.isEmpty(billCodeStr)) {
                log.info("发票：{}对应单据号为空无需计算、自动提交、自动稽核", allElectricVoucherReadyEvent.getInvoiceNo());
                businesses.add(String.format("发票：{}对应单据号为空无需计算、自动提交、自动稽核", allElectricVoucherReadyEvent.getInvoiceNo()));
                return;
              }
              // 需要设置当前发票租户信息
              contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(tenantId));
              contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
              contextService.set(ContextKeys.LongKeys.ID, 0L);
              contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, "系统");
              try {
                // 获取租户配置
                CompareScanConfig compareScanConfig = Optional.ofNullable(
                        configService.selectDictObj(tenantId, DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class))
                        .orElse(new CompareScanConfig());
                // A missing config falls back to a default CompareScanConfig; a bill is processed
                // only in the pass whose flag equals the config's isCompare, e.g. a tenant
                // configured with true is skipped in the false pass and handled in the true pass.
                if (compareScanConfig.isCompare() == isCompare) {
                  // 计算、提交、稽核
                  this.calculateAndCommitAndCompareBill(tenantId, billCodeStr, isCompare
                          , Arrays.asList("empty_image_check"), businesses);
                }
              } catch (Exception e) {
                // The message is recorded and the loop moves on to the next tuple instead of
                // failing the whole pass.
                businesses.add(String.format("同步异常：%s", e.getMessage()));
                log.error("同步异常", e);
              } finally {
                // Runs even after an exception, so the next tuple never inherits this tenant's
                // context.
                contextService.clear();
              }
            });
  }

  /**
   * 对单据：计算、自动提交、自动稽核
   */
  private void calculateAndCommitAndCompareBill(Long tenantId, String billCode, boolean isCompare
          , List<String> exceptionals, List<String> businesses) {
    // Example: bill code B1 gives the key image:bizOrder:sync:B1; the same string is used as the
    // lock value for acquire and release.
    String lockKey = String.format("%sbizOrder:sync:%s", "image:", billCode);
    boolean getLock = false;
    try {
      // 获取当前同步时间锁
      getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 3 * 60 * 1000, 17, 10000L);
      if (!getLock) {
        businesses.add("未获取到锁，重新执行");
        // On a failed acquire, one message is added and the method calls itself with the same
        // arguments, so each unsuccessful attempt leaves one more message.
        this.calculateAndCommitAndCompareBill(tenantId, billCode, isCompare, exceptionals, businesses);
        return;
      }
      // 计算自动提交自动稽核
      syncCompareService.calculateAndCommitAndCompareBill(tenantId, billCode, isCompare, exceptionals, businesses);
    } catch (Exception e) {
      // Errors from locking or syncing are logged and recorded, not rethrown, so the caller keeps
      // processing the remaining bills.
      log.error("执行单据计算、自动提交、自动稽核异常", e);
      businesses.add(String.format("执行单据计算、自动提交、自动稽核异常:%s", e.getMessage()));
    } finally {
      // Releases only when this attempt acquired the lock; each recursive retry releases the
      // lock it acquired itself.
      if (getLock) {
        redisUtils.releaseDistributedLock(lockKey, lockKey);
      }
    }
  }
}
