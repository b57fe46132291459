/*
 * Before invoices are submitted, checks whether any selected invoice or vehicle ticket is already
 * held in the purchase system. Each such ticket is looked up in parallel on a thread pool, and a
 * failure entry is gathered for each invoice the lookup marks with system source 1. Every normal
 * return carries an OK code: an empty set means the submit may go on, and the message changes to
 * 提交发票失败 when entries exist. The three dependencies are given through the constructor.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process.submit;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceMainDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.PurchaseService;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitFailDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 提交发票 - 提交前校验
 **/
@Service
public class CompareSubmitCheckProcess extends AbstractProcess<SubmitTicketRequest, Set<TicketCommitFailDto>> {

  private final TicketService ticketService;
  private final PurchaseService purchaseService;
  /**
   * Executor that receives the lookups; each call of process adds one task per filtered ticket and
   * then waits for all of them.
   */
  private final ExecutorService imageThreadPool;

  @Override
  protected void check(SubmitTicketRequest request) throws ValidationException {
    super.check(request);
    checkEmpty(request.getImageIds(), "请先勾选发票");
    // At most 200 image ids are accepted: 200 passes, while 201 is refused before any lookup.
    if (CollectionUtils.size(request.getImageIds()) > 200) {
      throw new ValidationException("最多支持200张发票提交");
    }
  }

  @Override
  protected CommonResponse<Set<TicketCommitFailDto>> process(SubmitTicketRequest request) throws RuntimeException {
    IAuthorizedUser user = UserInfoHolder.get();
    if (null == user) {
      throw new ValidationException("获取用户信息为空，请重新登陆");
    }
    logger.info("提交校验请求,tenantId:{},tenantCode:{},ids:{}", user.getTenantId(), user.getTenantCode(), request.getImageIds());
    // Only tickets with the invoice or vehicle code are checked, so other ticket kinds never
    // produce a failure. The two codes come from EntityMeta classes in different packages, which
    // is why one is written with its full name.
    List<Ticket> ticketList = ticketService
        .selectBaseTicketByImageIds(user.getTenantId(), request.getImageIds(), EntityMeta.CompareTicket.code())
        .stream()
        .filter(ticket -> Arrays.asList(EntityMeta.CompareTicketInvoice.code(), com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketVehicle.code()).contains(ticket.getTicketCode()))
        .collect(Collectors.toList());
    // With no such tickets the submit passes at once with an empty set.
    if (CollectionUtils.isEmpty(ticketList)) {
      return CommonResponse.ok("提交发票成功", new HashSet<>());
    }
    List<Future<InvoiceMainDTO>> futures = ticketList
        .stream()
        .map(ticket -> imageThreadPool.submit(() -> {
              // The tenant id is sent as a string, and a null response or empty result counts as
              // not found.
              InvoiceResponse response = purchaseService
                  .findInvoice(ticket.getTicketCode(), String.valueOf(ticket.getTenantId()), ticket.getInvoiceCode(), ticket.getInvoiceNo());
              InvoiceMainDTO invoiceMain =
                  response != null && ValidatorUtil.isNotEmpty(response.getResult()) ? response.getResult() : null;
              if (invoiceMain == null) {
                return null;
              }
              // Only an invoice whose system source is the string 1 is returned as occupied; any
              // other invoice yields null and passes, just like a missing one.
              if ("1".equals(invoiceMain.getSystemSource())) {
                return invoiceMain;
              }
              return null;
            }
        ))
        .collect(Collectors.toList());
    // LinkedHashSet keeps the ticket order and drops entries that are equal under
    // TicketCommitFailDto's equals.
    Set<TicketCommitFailDto> failDtoList = new LinkedHashSet<>();
    futures.forEach(future -> {
      try {
        // Futures are read in ticket order, and get blocks without a timeout until that ticket's
        // lookup finishes.
        InvoiceMainDTO invoiceMain = future.get();
        if (invoiceMain == null) {
          return;
        }
        // An invoice kind that InvoiceType cannot resolve gives an empty type name instead of
        // failing.
        String invoiceTypeName = Optional.ofNullable(InvoiceType.fromCode(invoiceMain.getInvoiceKind())).map(InvoiceType::getDesc).orElse("");
        String message = String.format("此发票已被【%s】通过【易快报】在【%s】上传占用，请勿重复采集",
            invoiceMain.getRecogUserName(),
            invoiceMain.getRecogTime()
        );
        failDtoList.add(new TicketCommitFailDto(invoiceTypeName, invoiceMain.getInvoiceNo(), message));
      } catch (Exception e) {
        // A lookup that throws, or a wait that is interrupted, is only logged, so that ticket adds
        // no entry and the check can still pass.
        logger.error("校验发票异常", e);
      }
    });
    return CommonResponse.ok(CollectionUtils.isEmpty(failDtoList) ? "提交发票成功" : "提交发票失败", failDtoList);
  }

  public CompareSubmitCheckProcess(TicketService ticketService, PurchaseService purchaseService, ExecutorService imageThreadPool) {
    this.ticketService = ticketService;
    this.purchaseService = purchaseService;
    this.imageThreadPool = imageThreadPool;
  }
}
