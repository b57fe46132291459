/*
 * Turns a ticket already marked as a repeat into a message about its duplicates. Only an is_repeat
 * equal to YesOrNoEnum.YES triggers any work. BillImageTicketService then builds the text from the
 * repeat tag, the ticket id and the invoice identifiers.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 发票重单校验
 */
@Component
public class TicketRepeatCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "repeat_check";
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if (ticket == null) {
            return "";
        }

        // The check only reads the repeat flag and does no duplicate detection of its own. A null
        // or any other is_repeat value passes.
        if (YesOrNoEnum.YES.getCode().equals(ticket.getInteger("is_repeat"))) {
            // All eight values are read straight from the ticket, and an absent field is passed as
            // null.
            String message = billImageTicketService.getRepeatBillCode(
                    ticket.getInteger("is_repeat"),
                    ticket.getString("repeat_tag"),
                    ticket.getLong("id"),
                    ticket.getString("invoice_no0"),
                    ticket.getString("invoice_code0"),
                    ticket.getString("bill_entity_code"),
                    ticket.getString("invoice_type"),
                    ticket.getString("invoice_sheet"));
            return StringHelp.safeToString(message);
        }
        return "";
    }
}
