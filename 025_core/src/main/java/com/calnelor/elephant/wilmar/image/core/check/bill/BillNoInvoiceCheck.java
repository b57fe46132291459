/*
 * Fails a bill that has tickets but no invoice ticket, asking for it to be scanned together with
 * its cover. Both counts come from CheckParams when present, and otherwise from TicketService by
 * tenant and bill code.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BillNoInvoiceCheck extends AbstractBillCheck {

    public static final String CHECK_CODE = "no_invoice_check";

    @Autowired
    private TicketService ticketService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if (baseBillEntity == null) return "";

        // 获取查询参数
        Integer ticketCount = checkParams.get("ticketCount",Integer.class);
        if (ticketCount == null) {
            ticketCount = ticketService.
                    ticketCountByBillCode(
                            baseBillEntity.getTenantId(),
                            baseBillEntity.getBillCode(),
                            "");
        }

        Integer ticketInvoiceCount = checkParams.get("ticketInvoiceCount",Integer.class);
        if (ticketInvoiceCount == null) {
            ticketInvoiceCount = ticketService.
                    ticketCountByBillCode(
                            baseBillEntity.getTenantId(),
                            baseBillEntity.getBillCode(),
                            "ticketInvoice");
        }

        String checkMsg = "";
        // Counts of 3 and 0 fail, 3 and 1 pass, and 0 and 0 pass, because a bill without any
        // tickets is not flagged.
        if (ticketCount >0 &&
                ticketInvoiceCount == 0) {
            checkMsg = "请连同封面一起扫描;";
        }
        return checkMsg;
    }
}
