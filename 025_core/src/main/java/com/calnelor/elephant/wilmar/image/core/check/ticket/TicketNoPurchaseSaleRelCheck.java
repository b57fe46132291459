/*
 * Rejects a ticket when the supplier record fetched by the seller tax number does not list the
 * ticket's purchaser tax number among its centralUser entries. A null ticket, one of the excluded
 * ticket codes, or a blank purchaser or seller tax number passes with an empty string. Every
 * failure returns the same message.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 购销双方是否存在关系校验
 */
@Component
public class TicketNoPurchaseSaleRelCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "no_purchase_sale_rel_check";
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;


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

        // Tickets with these codes skip the relation check. A null ticket_code is not in the list,
        // so it goes on to the checks below.
        List<String> taxRateBillList = Arrays.asList("ticketSalesList", "ticketAttachment", "ticketForm", "ticketOther", "ticketVehicle");
        if (taxRateBillList.contains((ticket.getString("ticket_code")))) {
            return StringUtils.EMPTY;
        }

        // 购方或销方税号为空时直接校验通过
        if (ValidatorUtil.isEmpty(ticket.getString("purchaser_tax_no0")) || ValidatorUtil.isEmpty(ticket.getString("seller_tax_no0"))) {
            return StringUtils.EMPTY;
        }

        // The lookup uses only the seller tax number; the first argument is passed as null.
        JSONObject result = openapiWilmarUtils.getSupplierData(null, ticket.getString("seller_tax_no0"));
        // 未获取到供应商数据
        if (ValidatorUtil.isEmpty(result)) {
            return "购销方关系不存在，请核实供应商主数据;";
        }
        if (ValidatorUtil.isNotEmpty(result.getString("identifierNo"))){
        }

        JSONArray centralUsers = result.getJSONArray("centralUser");
        if (ValidatorUtil.isEmpty(centralUsers)) {
            return "购销方关系不存在，请核实供应商主数据;";
        }
        // The check passes on the first centralUser whose companyTaxNo exactly equals the
        // purchaser tax number. For example, purchaser 123 against entries [456, 123] passes on
        // the second entry.
        for (int i = 0; i < centralUsers.size(); i++) {
            JSONObject centralUser = centralUsers.getJSONObject(i);
            if (ticket.getString("purchaser_tax_no0").equals(centralUser.getString("companyTaxNo"))) {
                return StringUtils.EMPTY;
            }
        }
        // This is reached when no entry matched, so an unmatched purchaser fails the same way as a
        // missing supplier record.
        return "购销方关系不存在，请核实供应商主数据;";
    }
}
