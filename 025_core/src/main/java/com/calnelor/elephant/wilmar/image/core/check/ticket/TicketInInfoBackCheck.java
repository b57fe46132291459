/*
 * Flags a ticket sent back for information review: ticket_check_status must be TO_BE_SUBMIT,
 * handle_status must be NO and back_reason must be REASON_4.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;

import org.springframework.stereotype.Component;

/**
 * Description: 信息复核的单证
 */
@Component
public class TicketInInfoBackCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "in_info_back_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams){
        // A params object with no ticket entity counts as a pass.
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if(ticket == null){
            return "";
        }

        // All three must match. A missing field reads as null and never equals an enum code, so
        // such a ticket passes.
        if(BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(ticket.getInteger("ticket_check_status"))
            && YesOrNoEnum.NO.getCode().equals(ticket.getInteger("handle_status"))
            && BackReasonEnum.REASON_4.getCode().equals(ticket.getInteger("back_reason"))){
            return "该单证为业务内勤退回的需信息复核的单证;";
        }

        return "";
    }
}
