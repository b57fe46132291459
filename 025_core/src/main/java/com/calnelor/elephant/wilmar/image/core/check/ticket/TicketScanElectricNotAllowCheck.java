/*
 * Rejects electronic invoice types that arrived through scan collection; the message says such
 * invoices should be uploaded as electronic files instead. Only tickets whose is_public equals
 * IsPublicEnum.SCAN_COLLECT are examined. Those fail when their ticket_type is one of seven
 * InvoiceTypeEnum codes.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 扫描上传的电子发票校验
 */
@Component
public class TicketScanElectricNotAllowCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "scan_electric_check";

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

        Integer isPublic = ticket.getInteger("is_public");
        // A missing is_public passes, and any value other than SCAN_COLLECT passes too.
        if (isPublic != null) {
            if (IsPublicEnum.SCAN_COLLECT.getCode().equals(isPublic)) {
                // This reads ticket_type, not the invoice_type field that other checks use.
                String ticketType = ticket.getString("ticket_type");

                // The list is rebuilt on every call. Membership is by exact code string, so a null
                // ticket_type never matches.
                List<String> targetList = new ArrayList<>();
                targetList.add(InvoiceTypeEnum.CE_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.SE_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.CB_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.CT_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.CD_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.QC_INVOICE.getCode());
                targetList.add(InvoiceTypeEnum.QS_INVOICE.getCode());

                if (targetList.contains(ticketType)) {
                    return "电子类发票无须扫描，费用类请在EPM或益报销上传电子发票OFD格式；采购类/银行类请在SCP我的单证界面上传;";
                }
            }
        }

        return "";
    }
}
