/*
 * Rejects an invoice ticket whose bill_code matches a fixed pattern, saying this invoice type
 * should not have a cover.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import org.springframework.stereotype.Component;

/**
 * Description: 发票存在封面
 */
@Component
public class TicketInvoiceHasCoverCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "invoice_has_cover_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if(ticket == null){
            return "";
        }

        // Ticket codes other than ticketInvoice, and tickets without a bill code, pass.
        if(!"ticketInvoice".equals(ticket.getString("ticket_code"))){
            return "";
        }

        String billCode = ticket.getString("bill_code");
        // matches() needs the whole code to fit: J or G, two or four uppercase letters, ten
        // digits, T or X, then ten word characters. An example is 'JAB0000000000T0123456789'.
        if(ValidatorUtil.isNotEmpty(billCode) && billCode.matches("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$")){
            return "该发票类型不应存在封面，请核实;";
        }

        return "";
    }
}
