/*
 * Checks a bill's invoices using two ticket counts. Each count is taken from CheckParams when
 * preset, and is otherwise queried through TicketService by tenant and bill code. The bill-code
 * rule takes precedence, and the purchase-bill rule runs only when the bill-code rule does not
 * fire.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BillHasInvoiceCheck extends AbstractBillCheck {

    public static final String CHECK_CODE = "has_invoice_check";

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
        Integer ticketInvoiceCount = checkParams.get("ticketInvoiceCount",Integer.class);
        if (ticketInvoiceCount == null) {
            ticketInvoiceCount = ticketService.
                    ticketCountByBillCode(
                            baseBillEntity.getTenantId(),
                            baseBillEntity.getBillCode(),
                            "ticketInvoice");
        }

        Integer nonTicketFormAndOtherCount = checkParams.get("nonTicketFormAndOtherCount",Integer.class);
        if (nonTicketFormAndOtherCount == null) {
            nonTicketFormAndOtherCount = ticketService.
                    countNotEqTicket(
                            baseBillEntity.getTenantId(),
                            baseBillEntity.getBillCode(),
                            "ticketForm",
                            "ticketOther");
        }

        String checkMsg = "";
        // The pattern needs two or four word characters, four digits, D0 with a digit from 1 to 8,
        // then seven digits or six digits followed by M. AB1234D051234567 matches, so any invoice
        // ticket fails that bill.
        if (baseBillEntity.getBillCode().matches("^(\\w{2}|\\w{4})\\d{4}D0[1-8](\\d{7}|\\d{6}M)$") &&
                ticketInvoiceCount >0) {
            checkMsg = "此单据下不可存在发票，请核实并删除;";
        }
        else if ("purchaseBill".equals(baseBillEntity.getBillTypeCode()) &&
                nonTicketFormAndOtherCount > 0) {
            checkMsg = "单据下存在非形式发票或非普通发票，请核实;";
        }
        return checkMsg;
    }
}
