/*
 * Adds a commit-time check for the tenant code BWCJ on top of the inherited bill data commit
 * checks. Each bill named in the request must have a nonzero tax-inclusive amount that equals the
 * sum of its tickets' amounts. Two field pairs each hold a ticket amount extractor and its
 * mismatch message, and one pair is chosen per request from whether the tenant has the
 * multipurpose feature enabled. The current user comes from the security context and supplies the
 * tenant id for every bill and ticket lookup.
 */
package com.calnelor.elephant.image.controller.billdata.process.commit;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
import com.calnelor.elephant.image.core.domain.multipurpose.MultipurposeService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.validation.ValidationException;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "BWCJ")
@Service
public class BWCJBillDataCommitProcess extends BillDataCommitProcess {

    /**
     * Chosen when multipurpose is enabled; it sums each ticket's used amount, counts a null as
     * zero, and carries the message shown on mismatch.
     */
    private final Tuple2<Function<Ticket, BigDecimal>, String> checkUsedAmount = Tuple.of(
            ticket -> ticket.getUsedAmount() == null ? BigDecimal.ZERO : ticket.getUsedAmount()
            , "单据金额与单证占用之和金额不相等，请核实！");
    /**
     * Default choice; it sums each ticket's tax-inclusive amount, with a null counted as zero.
     */
    private final Tuple2<Function<Ticket, BigDecimal>, String> checkAmountWithTax = Tuple.of(
            ticket -> ticket.getAmountWithTax() == null ? BigDecimal.ZERO : ticket.getAmountWithTax()
            , "单据含税金额与单证含税之和金额不相等，请核实！");

    @Autowired
    private TicketFacade ticketFacade;
    @Autowired
    private BillFacade billFacade;
    @Autowired
    private MultipurposeService multipurposeService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        checkEmpty(request.getEntities(), "entities不能为空");
        // 一单对应多单证, 单证金额之和需与单据含税金额相等
        Tuple2<Function<Ticket, BigDecimal>, String> checkAmountFunction = multipurposeService.isMultipurposeEnabled(authorizedUser.getTenantId()) ? checkUsedAmount : checkAmountWithTax;
        // The first entity that fails its check aborts the whole commit, even if earlier entities
        // passed.
        for (EntityObj entity : request.getEntities()) {
            Map<String, Object> billMap = billFacade.selectBillMapByCode(authorizedUser.getTenantId(),
                    entity.getBillCode(), EntityMeta.BaseBill.code());
            String amountWithTaxStr = MapUtils.getString(billMap, EntityMeta.BaseBill.BILL_AMOUNT_WITH_TAX.code());
            // A missing or non-amount value becomes zero, so the next check rejects it instead of
            // a parse error being thrown.
            BigDecimal billAmountWithTax = ValidatorUtil.isAmount(amountWithTaxStr) ? new BigDecimal(amountWithTaxStr) : BigDecimal.ZERO;
            if (billAmountWithTax.compareTo(BigDecimal.ZERO) == 0) {
                throw new ValidationException("单据含税金额不能为0，请核实！");
            }
            // 单证金额之和
            Optional<BigDecimal> ticketTotalAmount = ticketFacade.selectBaseTicketByBillCode(authorizedUser.getTenantId(),
                            entity.getBillCode())
                    .stream()
                    .map(checkAmountFunction._1)
                    .reduce(BigDecimal::add);
            // Fails when the bill has no tickets, because reduce on an empty stream gives an empty
            // Optional, or when the sum differs. compareTo ignores scale, so a bill of 300.00
            // passes with tickets of 100 and 200, while tickets of 100 and null sum to 100 and
            // fail.
            if (!ticketTotalAmount.isPresent() || billAmountWithTax.compareTo(ticketTotalAmount.get()) != 0) {
                throw new ValidationException(checkAmountFunction._2);
            }
        }

    }
}
