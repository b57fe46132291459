/*
 * For invoice tickets marked is_replace YES, both seller_tax_no0 and seller_name0 are required. If
 * either is missing, the check asks for the supplier's tax number and name.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import org.springframework.stereotype.Component;

/**
 * Description: 税局代开发票需填写供应商税号及名称
 */
@Component
public class TicketIsReplaceCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "is_replace_check";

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

        if(!"ticketInvoice".equals(ticket.getString("ticket_code"))){
            return "";
        }

        // A ticket with is_replace absent or other than YES passes whatever its seller fields
        // hold. Only ticketInvoice tickets reach this point.
        if(YesOrNoEnum.YES.getCode().equals(ticket.getInteger("is_replace"))
                && (ValidatorUtil.isEmpty(ticket.getString("seller_tax_no0")) || ValidatorUtil.isEmpty(ticket.getString("seller_name0")))){
            return "发票为税局代开发票，需填写供应商税号及供应商名称;";
        }

        return "";
    }
}
