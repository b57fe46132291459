/*
 * Rejects a ticket whose invoice_status0 is the INVALID or BEEN_RED code, returning a voided or
 * red-reversed message respectively.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceStatusEnum;

import org.springframework.stereotype.Component;

/**
 * Description: 作废红冲发票
 */
@Component
public class TicketInvalidCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "status_invalid_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams){
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if(ticket == null){
            return "";
        }

        Integer invoiceStatus = ticket.getInteger("invoice_status0");
        // A ticket with no status, or with any other status, passes.
        if(invoiceStatus == null){
            return "";
        }
        // Each status has its own message, and only one is returned per ticket.
        if(InvoiceStatusEnum.INVALID.getCode().equals(invoiceStatus)){
            return "发票已作废;";
        }else if(InvoiceStatusEnum.BEEN_RED.getCode().equals(invoiceStatus)){
            return "发票已红冲;";
        }

        return "";
    }
}
