/*
 * Checks the amounts and tax numbers of invoice and vehicle tickets, which arrive as a JSONObject.
 * Each failed rule appends one semicolon-terminated message to a buffer. Several failures
 * therefore come back joined together, and an empty string means every rule passed.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Description: 发票合规性检查
 */
@Component
public class TicketComplianceCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "compliance_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams){
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if(ticket == null){
            return "";
        }

        // Any other ticket_code, including a missing one, is not checked.
        List<String> reverseTicketCodes = Arrays.asList("ticketInvoice", "ticketVehicle");
        if(!reverseTicketCodes.contains(ticket.getString("ticket_code"))){
            return "";
        }

        // Messages are collected in order: sum rule, purchaser tax number, then seller tax number.
        StringBuffer sb = new StringBuffer("");
        BigDecimal amountWithoutTax = BigDecimal.ZERO;
        // Each amount defaults to zero when it is absent, null or not parseable as a number. A
        // missing amount_with_tax with nonzero parts therefore fails the sum rule.
        if(ticket.get("amount_without_tax") != null) {
            try {
                amountWithoutTax = new BigDecimal(ticket.getString("amount_without_tax"));
            }catch (Exception e){ }
        }
        BigDecimal amountWithTax = BigDecimal.ZERO;
        if(ticket.get("amount_with_tax") != null) {
            try {
                amountWithTax = new BigDecimal(ticket.getString("amount_with_tax"));
            }catch (Exception e){ }
        }
        BigDecimal taxAmount = BigDecimal.ZERO;
        if(ticket.get("tax_amount") != null) {
            try {
                taxAmount = new BigDecimal(ticket.getString("tax_amount"));
            }catch (Exception e){ }
        }

        //ticket_type 为 cj 的排除
        if(!(ticket.containsKey("ticket_type") && "cj".equals(ticket.getString("ticket_type")))) {
            //校验税额+不含税金额=价税合计
            if (amountWithoutTax.add(taxAmount).compareTo(amountWithTax) != 0) {
                // compareTo ignores scale. 100.00 + 13.00 against 113 passes, but against 112.99
                // this message is appended.
                sb.append("税额+不含税金额!=价税合计;");
            }
        }

        //校验购方税号长度及字符
        if(ValidatorUtil.isNotEmpty(ticket.getString("purchaser_tax_no0"))) {
            // The purchaser tax number must be 15, 17, 18 or 20 characters, using only digits and
            // uppercase letters. Lowercase letters or a 16-character value fail, and an empty
            // value is skipped.
            if ((ticket.getString("purchaser_tax_no0").length() != 15
                    && ticket.getString("purchaser_tax_no0").length() != 17
                    && ticket.getString("purchaser_tax_no0").length() != 18
                    && ticket.getString("purchaser_tax_no0").length() != 20)
                    || !ticket.getString("purchaser_tax_no0").matches("[0-9A-Z]+")) {
                sb.append("购方税号[").append(ticket.get("purchaser_tax_no0")).append("]不合规：购方税号为长度15/17/18/20数字或大写英文字母组合;");
            }
        }

        //校验销方税号长度及字符
        if(ValidatorUtil.isNotEmpty(ticket.getString("seller_tax_no0"))) {
            // Sellers may also have 19 characters; otherwise the rule is the same as for the
            // purchaser.
            if ((ticket.getString("seller_tax_no0").length() != 15
                    && ticket.getString("seller_tax_no0").length() != 17
                    && ticket.getString("seller_tax_no0").length() != 18
                    && ticket.getString("seller_tax_no0").length() != 19
                    && ticket.getString("seller_tax_no0").length() != 20)
                    || !ticket.getString("seller_tax_no0").matches("[0-9A-Z]+")) {
                sb.append("销方税号[").append(ticket.get("seller_tax_no0")).append("]不合规：公司税号为数字或数字加大写字母组合，且长度15/17/18/19/20位;");
            }
        }

        return sb.toString();
    }
}
