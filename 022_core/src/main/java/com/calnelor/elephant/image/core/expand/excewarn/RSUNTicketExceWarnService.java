/*
 * Validates a recognised ticket, held as a JSONObject, for the rsun tenant and reports problems
 * keyed by field code. It overrides the default service's exception check and invoice-status
 * check. checkTicketException flags repeats and hands non-invoice tickets to the inherited
 * checkUnTicketInvoiceException. For invoices it checks the number, code, tax numbers, date,
 * amounts and the check code by invoice type, and once verification has succeeded it compares the
 * recognised code and number with the QR code or the printed values. checkInvoiceStatus writes
 * instead into the caller's exception buffer.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta.Ticket;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 单证异常&预警逻辑
 *
 */
@Dispatch(tenantCode = "rsun")
@Service
public class RSUNTicketExceWarnService extends DefaultTicketExceWarnService {

    // 2000-01-01 00:00:00 (UTC+8)
    public static final long YEAR_2000 = 946656000000L;

    /**
     * A null ticket gives an empty object. Otherwise each failed rule puts one message under that
     * field's code, so an empty result means nothing was found.
     */
    @Override
    public JSONObject checkTicketException(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }

        // The flag is read as an Integer and compared with the YES code, so a missing flag adds
        // nothing. This check runs for every ticket type, before the branch below.
        if (YesOrNoEnum.YES.getCode().equals(ticket.getInteger(Ticket.IS_REPEAT.code()))) {
            result.put("is_repeat", "单证重复");
        }
        String ticketCode = ticket.getString(Ticket.TICKET_CODE.code());
        // Any ticket whose code is not exactly ticketInvoice gets only the repeat check and the
        // inherited non-invoice checks. This includes a null code.
        if (!"ticketInvoice".equals(ticketCode)) {
            result.putAll(checkUnTicketInvoiceException(ticket));
            return result;
        }


        String invoiceNo = ticket.getString(Ticket.INVOICE_NO.code());
        // An empty number is reported as missing; otherwise it must be exactly 8 or 9 digits. For
        // example, 12345678 passes, while 1234567 and 1234567A fail.
        if (ValidatorUtil.isEmpty(invoiceNo)) {
            result.put(Ticket.INVOICE_NO.code(), "发票号码不可为空;");
        } else if (!invoiceNo.matches("^[0-9]{8}$") && !invoiceNo.matches("^[0-9]{9}$")) {
            result.put(Ticket.INVOICE_NO.code(), "发票号码[" + invoiceNo + "]不合规：发票号码为8,9位纯数字;");
        }
        String invoiceCode = ticket.getString(Ticket.INVOICE_CODE.code());
        if (ValidatorUtil.isEmpty(invoiceCode)) {
            result.put(Ticket.INVOICE_CODE.code(), "发票代码不可为空;");
        } else if (!invoiceCode.matches("^[0-9]{10}|[0-9]{12}$")) {
            result.put(Ticket.INVOICE_CODE.code(), "发票代码[" + invoiceCode + "]不合规：发票代码为10或12位纯数字;");
        }
        String purchaserTaxNo = ticket.getString(Ticket.PURCHASER_TAX_NO.code());
        if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
            // Tax numbers are optional, but when present both the length and the characters are
            // checked. For example, a 16-character value fails on length, and a lowercase letter
            // fails the pattern.
            if (!Arrays.asList(15, 17, 18, 20).contains(purchaserTaxNo.length()) || !purchaserTaxNo.matches("^[0-9A-Z]+$")) {
                result.put(Ticket.PURCHASER_TAX_NO.code(),
                    "购方税号[" + purchaserTaxNo + "]不合规：购方税号为长度15/17/18/20数字或大写英文字母组合;");
            }
        }
        String sellerTaxNo = ticket.getString(Ticket.SELLER_TAX_NO.code());
        if (ValidatorUtil.isNotEmpty(sellerTaxNo)) {
            if (!Arrays.asList(15, 17, 18, 20).contains(sellerTaxNo.length()) || !sellerTaxNo.matches("^[0-9A-Z]+$")) {
                result.put(Ticket.SELLER_TAX_NO.code(),
                    "销方税号[" + sellerTaxNo + "]不合规：销方税号为长度15/17/18/20数字或大写英文字母组合;");
            }
        }
        // 开票日期
        Long invoiceDate = ticket.getLong(Ticket.INVOICE_DATE.code());
        if (ValidatorUtil.isEmpty(invoiceDate)) {
            result.put(Ticket.INVOICE_DATE.code(), "开票日期不可为空;");
        }
        // Dates are epoch milliseconds, and a non-null value below YEAR_2000 is rejected. A null
        // date only gets the empty message above, so the two messages never compete.
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            result.put(Ticket.INVOICE_DATE.code(), "发票日期不合规;");
        }

        // 专票及SE单据的不含税金额不可为空
        String invoiceType = ticket.getString(Ticket.INVOICE_TYPE.code());
        String amountWithoutTax = ticket.getString(Ticket.AMOUNT_WITHOUT_TAX.code());
        // Types S and SE require the amount without tax. For every type, a non-empty amount must
        // still pass ValidatorUtil.isAmount below.
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isEmpty(amountWithoutTax)) {
                result.put(Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不可为空;");
            }
        }
        if (ValidatorUtil.isNotEmpty(amountWithoutTax) && !ValidatorUtil.isAmount(amountWithoutTax)) {
            result.put(Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不符合基础规则校验;");
        }
        String taxAmount = ticket.getString(Ticket.TAX_AMOUNT.code());
        if (ValidatorUtil.isNotEmpty(taxAmount) && !ValidatorUtil.isAmount(taxAmount)) {
            result.put(Ticket.TAX_AMOUNT.code(), "税额不符合基础规则校验;");
        }

        String checkCode = ticket.getString(Ticket.CHECK_CODE.code());
        // 普票电票 机打发票需要校验
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(),
            InvoiceType.CJ.getCode(), InvoiceType.CT.getCode())
            .contains(invoiceType)) {
            // All five listed types require a check code; only its format differs by type below.
            if (ValidatorUtil.isEmpty(checkCode)) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不可为空;");
            }
        }
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CJ.getCode(),
            InvoiceType.CT.getCode())
            .contains(invoiceType)) {
            // CB is left out here because it has its own five-character rule below. Here \w
            // accepts letters, digits and underscore, 6 to 20 of them.
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{6,20}$")) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }
        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{5}$")) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }

        /*  发票串号，打印发票代码 打印发票号码*/
        Integer checkStatus = ticket.getInteger("check_status");
        // The mismatch checks run only when check_status equals the SUCCESS code; a missing status
        // skips them.
        if (CheckStatusEnum.SUCCESS.getCode().equals(checkStatus)) {
            // String.valueOf turns a missing qrcode into the text null, which splits into one
            // element and so skips the QR branch. The limit -1 keeps empty trailing fields, so a
            // nine-field string always yields length 9.
            String[] qrcodes = String.valueOf(ticket.getString("qrcode")).split(",", -1);
            String invoiceCodeP = ticket.getString("invoice_code_p");
            String invoiceNoP = ticket.getString("invoice_no_p");

            // 二维码中的发票代码、号码与识别结果不一致，或打印的发票代码、号码与识别结果不一致时提示串号
            if (qrcodes.length == 9 && ValidatorUtil.isNotEmpty(qrcodes[2]) && ValidatorUtil.isNotEmpty(qrcodes[3]) &&
                ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(invoiceNo) &&
                (!qrcodes[2].equals(invoiceCode) || !qrcodes[3].equals(invoiceNo))
                && Pattern.matches("[0-9]{10}|[0-9]{12}", invoiceCode)
                && Pattern.matches("[0-9]{8}", invoiceNo)
            ) {
                // For example, if QR fields 2 and 3 are 1100123456 and 87654321 but the recognised
                // number is 87654322, this message quotes the QR values.
                result.put("qrcode", "发票串号，打印发票代码：" + qrcodes[2] + " 打印发票号码：" + qrcodes[3] + "，请核对;");
            } else if (ValidatorUtil.isNotEmpty(invoiceCodeP) && ValidatorUtil.isNotEmpty(invoiceNoP) && ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(invoiceNo) && (!invoiceCodeP.equals(invoiceCode) || !invoiceNoP.equals(invoiceNo))
                && Pattern.matches("[0-9]{10}|[0-9]{12}", invoiceCodeP)
                && Pattern.matches("[0-9]{8}", invoiceNoP)) {
                // The printed code and number are compared only when the QR branch did not fire,
                // so a QR mismatch takes priority in the single qrcode message.
                result.put("qrcode", "发票串号，打印发票代码：" + invoiceCodeP + " 打印发票号码：" + invoiceNoP + "，请核对;");
            }
        }
        return result;
    }

    /**
     * Appends to exceBuffer only for the INVALID and BEEN_RED statuses. A missing status returns
     * without touching either buffer, and warnBuffer is not written here.
     */
    @Override
    public void checkInvoiceStatus(JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        Integer invoiceStatus = ticketJson.getInteger("invoice_status");
        if (ValidatorUtil.isEmpty(invoiceStatus)) {
            return;
        }
        switch (InvoiceStatusEnum.fromCode(invoiceStatus)) {
            case INVALID:
                exceBuffer.append("发票已作废;");
                break;
            case BEEN_RED:
                exceBuffer.append("发票已红冲;");
                break;
            default:
                break;
        }
    }
}
