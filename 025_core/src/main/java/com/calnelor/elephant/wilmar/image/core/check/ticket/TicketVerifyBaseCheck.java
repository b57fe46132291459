/*
 * Validates the basic fields that invoice and vehicle tickets need before verification. Every
 * failure is gathered into one string of messages, each ending in a semicolon, and an empty string
 * means the ticket passed. Tickets whose ticket_code is not ticketInvoice or ticketVehicle are
 * skipped. QC_INVOICE and QS_INVOICE tickets need no invoice code and a 20-digit invoice number.
 * All other types need a 10- or 12-digit code and an 8-digit number. The invoice date and the
 * pre-tax amount are required for every type.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 验真基础项检查
 */
@Component
public class TicketVerifyBaseCheck extends AbstractTicketCheck {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public final static String CHECK_CODE = "verify_base_check";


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
        String ticketType = ticket.getString("ticket_type");
        // Holds the two ticket types that have no invoice code and use the 20-digit number format.
        List<String> targetList = new ArrayList<>();
        targetList.add(InvoiceTypeEnum.QC_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.QS_INVOICE.getCode());
        StringBuffer sb =  new StringBuffer("");
        if (!targetList.contains(ticketType)) {
            if (ValidatorUtil.isEmpty(ticket.getString("invoice_code0"))) {
                sb.append("发票代码不能为空;");
            } else {
                // String.matches must match the whole value, so "1234567890" passes, while
                // "12345678901" (11 digits) or a code with letters fails.
                if (!ticket.getString("invoice_code0").matches("[0-9]{10}|[0-9]{12}")) {
                    sb.append("发票代码[" + ticket.getString("invoice_code0") + "]不合规：发票代码为10或12位纯数字;");
                }
            }
        }
        // The invoice number is required for every type, but its format depends on whether
        // ticketType is one of the two target types.
        if (ValidatorUtil.isEmpty(ticket.getString("invoice_no0"))) {
            sb.append("发票号码不能为空;");
        } else {
            if (targetList.contains(ticketType)) {
                if (!ticket.getString("invoice_no0").matches("[0-9]{20}")) {
                    sb.append("发票号码[" + ticket.getString("invoice_no0") + "]不合规：发票号码为20位纯数字;");
                }
            }

            // The two format checks are mutually exclusive, so exactly one applies: a number of
            // "12345678" passes for ordinary types but fails for QC_INVOICE or QS_INVOICE.
            if (!targetList.contains(ticketType)) {
                if (!ticket.getString("invoice_no0").matches("[0-9]{8}")) {
                    sb.append("发票号码[" + ticket.getString("invoice_no0") + "]不合规：发票号码为8位纯数字;");
                }
            }
        }
        if (ValidatorUtil.isEmpty(ticket.getString("invoice_date0"))) {
            sb.append("开票日期不能为空;");
        }

        // Only a missing or null amount fails here, so a zero amount passes.
        if (ticket.getBigDecimal("amount_without_tax") == null) {
            sb.append("不含税金额不能为空;");
        }

        // The messages accumulate rather than returning at the first failure, so one call reports
        // every problem.
        return sb.toString();
    }

}
