/*
 * Limits which ticket kinds may appear. Sales lists and attachments pass, and any code other than
 * ticketInvoice fails. For bank bills, invoice_type must also be one of three InvoiceTypeEnum
 * codes. The method returns an empty string on a pass and a message on the first failure.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 非增值税发票检验单证类型的检验
 */
@Component
public class TicketNotInvoiceCheck extends AbstractTicketCheck{
    public static final String CHECK_CODE = "not_invoice_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if (ticket == null) {
            return StringUtils.EMPTY;
        }
        List<String> notInvoiceTicketCodeList = Arrays.asList(
                "ticketSalesList", "ticketAttachment");
        String ticketCode = ticket.getString("ticket_code");
        if (notInvoiceTicketCodeList.contains(ticketCode)) {
            return StringUtils.EMPTY;
        }

        // A null ticket_code also fails here, because equals is called on the constant.
        if (!"ticketInvoice".equals(ticketCode)) {
            return "该类型下不得存在非增值税发票，请核实;";
        }

        String invoiceType = ticket.getString("invoice_type");
        // Only bankBill tickets get the invoice-type restriction. An invoice_type of S_INVOICE,
        // SE_INVOICE or QS_INVOICE passes; any other value, or null, fails.
        if ("bankBill".equals(ticket.getString("bill_entity_code"))) {
            List<String> notTaxInvoiceList = Arrays.asList(InvoiceTypeEnum.S_INVOICE.getCode(),
                    InvoiceTypeEnum.SE_INVOICE.getCode(), InvoiceTypeEnum.QS_INVOICE.getCode());
            if (!notTaxInvoiceList.contains(invoiceType)) {
                return "银行类下不得存在非增值税专用发票，请核实;";
            }
        }
        return "";
    }
}
