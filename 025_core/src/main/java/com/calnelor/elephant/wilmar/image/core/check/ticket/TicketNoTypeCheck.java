/*
 * Asks OpenapiWilmarUtils whether the ticket's purchaser tax number has the purchaseBill business
 * type under the ticket's tenant. On failure it names the bill type from bill_entity_code in the
 * message. A null ticket or a blank purchaser tax number passes.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 校验购方是否存在对应的单证业务
 */
@Component
public class TicketNoTypeCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "no_type_check";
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

        // tenant_id is null when the field is absent, and it is passed to the lookup as it is.
        Long tenantId = ticket.getLong("tenant_id");
        String purchaserTaxNo = ticket.getString("purchaser_tax_no0");
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return StringUtils.EMPTY;
        }
        // The business type asked for is always purchaseBill, whatever the ticket's own
        // bill_entity_code is.
        boolean flag = openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "purchaseBill");
        if (!flag) {
            // bill_entity_code only shapes the message text, through the enum's display name.
            String billTypeName = BillEntityCodeEnum.fromCode(ticket.getString("bill_entity_code")).getName();
            return "购方不存在" + billTypeName + "业务，请核实;";
        }
        return "";
    }
}
