/*
 * Detects invoice and vehicle tickets whose recognised code or number differs from the printed
 * one. It compares against the QR code contents first and separately recognised printed fields
 * second. Only tickets whose check_status equals the SUCCESS code are examined. A mismatch returns
 * a message quoting the printed values.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Description: 发票识别错误，如 打印发票代码/发票号码 明显与发票识别结果不符等
 */
@Component
public class TicketErrorCodeNoCheck extends AbstractTicketCheck {
    public static final String CHECK_CODE = "error_code_no_check";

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

        List<String> reverseTicketCodes = Arrays.asList("ticketInvoice", "ticketVehicle");
        if(!reverseTicketCodes.contains(ticket.getString("ticket_code"))){
            return "";
        }

        if(CheckStatusEnum.SUCCESS.getCode().equals(ticket.getInteger("check_status"))){
            // Split with limit -1 keeps trailing empty fields, so the length-9 test counts them. A
            // missing qrcode becomes the text 'null', which is one field and falls through to the
            // second rule.
            String []qrcodes = String.valueOf(ticket.getString("qrcode")).split(",",-1);
            // Fields 2 and 3 of the QR code are compared with invoice_code0 and invoice_no0. A
            // difference in either counts only if the recognised code has 10 or 12 digits and the
            // number has 8 digits.
            if(qrcodes.length == 9
                    && ValidatorUtil.isNotEmpty(qrcodes[2])
                    && ValidatorUtil.isNotEmpty(qrcodes[3])
                    && ValidatorUtil.isNotEmpty(ticket.getString("invoice_code0"))
                    && ValidatorUtil.isNotEmpty(ticket.getString("invoice_no0"))
                    && (!qrcodes[2].equals(ticket.getString("invoice_code0")) || !qrcodes[3].equals(ticket.getString("invoice_no0")))
                    && ticket.getString("invoice_code0").matches("[0-9]{10}|[0-9]{12}")
                    && ticket.getString("invoice_no0").matches("[0-9]{8}")){
                return "发票串号，打印发票代码："+qrcodes[2]+" 打印发票号码："+qrcodes[3]+"，请核对;";
            }else if(ValidatorUtil.isNotEmpty(ticket.getString("invoice_code_p"))
                    && ValidatorUtil.isNotEmpty(ticket.getString("invoice_no_p"))
                    && ValidatorUtil.isNotEmpty(ticket.getString("invoice_code0"))
                    && ValidatorUtil.isNotEmpty(ticket.getString("invoice_no0"))
                    && (!ticket.getString("invoice_code_p").equals(ticket.getString("invoice_code0")) || !ticket.getString("invoice_no_p").equals(ticket.getString("invoice_no0")))
                    && ticket.getString("invoice_code_p").matches("[0-9]{10}|[0-9]{12}")
                    && ticket.getString("invoice_no_p").matches("[0-9]{8}")){
                // Reached only when the QR rule did not fire. Here the format rules apply to the
                // printed invoice_code_p and invoice_no_p rather than the recognised values.
                return "发票串号，打印发票代码："+ticket.getString("invoice_code_p")+" 打印发票号码："+ticket.getString("invoice_no_p")+"，请核对;";
            }
        }

        return "";
    }
}
