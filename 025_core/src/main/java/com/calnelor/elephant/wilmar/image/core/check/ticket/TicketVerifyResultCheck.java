/*
 * Maps the verification status of an invoice or vehicle ticket to a message. The message says the
 * ticket is unverified, is being verified, or failed, with the stored check_remark appended. Any
 * other status returns an empty string, meaning pass, and tickets with other ticket_code values
 * are skipped.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;

import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * 验真结果检查
 */
@Component
public class TicketVerifyResultCheck extends AbstractTicketCheck {

    public static final String CHECK_CODE = "verify_result_check";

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
        if (!Arrays.asList("ticketInvoice", "ticketVehicle").contains(ticket.getString("ticket_code"))) {
            return "";
        }

        // A null or unrecognised check_status matches none of the branches below, so the ticket is
        // treated as verified.
        Integer checkStatus = ticket.getInteger("check_status");

        // 未验真
        if (CheckStatusEnum.DEFAULT.getCode().equals(checkStatus)) {
            return "单证未验真;";
        }

        // 验真中
        if (CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
            return "单证验真中;";
        }
        // 验真失败
        if (CheckStatusEnum.FAILED.getCode().equals(checkStatus)) {
            // check_remark goes through StringHelp.safeToString before it is joined into the
            // failure message.
            return "验真失败，失败原因：" + StringHelp.safeToString(ticket.getString("check_remark")) + ";";
        }

        return "";
    }

}
