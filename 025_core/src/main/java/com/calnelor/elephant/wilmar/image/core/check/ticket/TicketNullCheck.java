/*
 * Reports missing required fields according to ticket_code and joins the messages into one string.
 * ticketInvoice and ticketVehicle need both tax numbers and an amount_with_tax. ticketForm and
 * ticketOther need a longer set of fields plus a non-zero amount. Any other code, a null ticket,
 * or a ticket with all fields present yields an empty string.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 增值税发票、机动车发票类型：买方税号、销方税号、价税合计字段不可为空
 * 形式发票、普通发票：开票日期、发票代码、发票号码、购方编号、购方名称、购方纳税人识别号、销方编号、销方名称、价税合计（不得为零）、币种不得为空
 *
 */
@Component
public class TicketNullCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "null_check";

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
        // Messages accumulate, so a ticket missing both tax numbers returns both texts back to
        // back.
        StringBuffer sb = new StringBuffer("");

        if (Arrays.asList("ticketInvoice", "ticketVehicle").contains(ticket.getString("ticket_code"))) {
            if (ValidatorUtil.isEmpty(ticket.get("purchaser_tax_no0"))) {
                sb.append("购方税号不能为空;");
            }
            if (ValidatorUtil.isEmpty(ticket.get("seller_tax_no0"))) {
                sb.append("销方税号不能为空;");
            }
            // Only null counts as missing here. An amount of 0 passes for these two codes, unlike
            // in the form/other branch.
            if (ticket.get("amount_with_tax") == null) {
                sb.append("价税合计不能为空;");
            }
        }

        // The two code lists share no values, so at most one branch adds text.
        if (Arrays.asList("ticketForm", "ticketOther").contains(ticket.getString("ticket_code"))) {
            BigDecimal amountWithTax = ticket.getBigDecimal("amount_with_tax");
            // Any number of missing fields gives one combined message, not one message per field,
            // and the chain stops at the first hit. The zero test uses compareTo, so 0, 0.00 and
            // 0E-2 all fail.
            if (ValidatorUtil.isEmpty(ticket.getString("invoice_no0")) ||
                    ValidatorUtil.isEmpty(ticket.getString("invoice_code0")) ||
                    ValidatorUtil.isEmpty(ticket.getLong("invoice_date0")) ||
                    ValidatorUtil.isEmpty(ticket.getBigDecimal("amount_with_tax")) ||
                    ValidatorUtil.isEmpty(ticket.getString("currency_type")) ||
                    ValidatorUtil.isEmpty(ticket.getString("purchaser_no0")) ||
                    ValidatorUtil.isEmpty(ticket.getString("purchaser_tax_no0")) ||
                    ValidatorUtil.isEmpty(ticket.getString("purchaser_name0")) ||
                    ValidatorUtil.isEmpty(ticket.getString("seller_no0")) ||
                    ValidatorUtil.isEmpty(ticket.getString("seller_name0")) ||
                    amountWithTax == null ||
                    amountWithTax.compareTo(BigDecimal.ZERO) == 0) {
                sb.append("形式发票或普通发票必填字段为空;");
            }
        }

        return sb.toString();
    }
}
