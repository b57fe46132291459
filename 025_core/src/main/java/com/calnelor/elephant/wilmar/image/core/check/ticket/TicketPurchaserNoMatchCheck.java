/*
 * Verifies that the purchaser tax number on an invoice or vehicle ticket equals the purchaser tax
 * number of the bill it belongs to. The bill is taken from the check parameters under "bill", or
 * else loaded by tenant and bill_code. Without a matching ticket code, a purchaser tax number or a
 * bill, the check passes.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 票据：发票上的购方税号是否与所属账单报账单位税号一致
 */
@Component
public class TicketPurchaserNoMatchCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "purchaser_no_match_check";
    @Autowired
    private BaseBillService baseBillService;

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
        // Only these two ticket codes are compared; all others pass.
        List<String> taxRateBillList = Arrays.asList("ticketInvoice", "ticketVehicle");
        if (!taxRateBillList.contains(ticket.getString("ticket_code"))) {
            return "";
        }
        String purchaserTaxNo = ticket.getString("purchaser_tax_no0");
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return "";
        }

        Long tenantId = ticket.getLong("tenant_id");
        String billCode = ticket.getString("bill_code");
        // A bill already placed in the parameters avoids a lookup. The service is called only when
        // that bill is absent and bill_code is non-empty.
        BaseBillEntity billEntity = checkParams.get("bill", BaseBillEntity.class);
        if (billEntity == null && ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        }
        if (billEntity == null) {
            return "";
        }
        // 以M结尾的单据不做购方税号比对
        if (billCode == null || !billCode.endsWith("M")){
            // The comparison is exact, so a null purchaser tax number on the bill fails.
            if (!purchaserTaxNo.equals(billEntity.getPurchaserTaxNo())) {
                return "该发票不属于本公司报账单，请核实;";
            }
        }
        return "";
    }

}
