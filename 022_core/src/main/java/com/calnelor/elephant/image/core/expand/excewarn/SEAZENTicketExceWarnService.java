/*
 * Validates a recognised ticket, held as a JSONObject, for the seazen tenant, overriding the
 * default service's exception and warning checks. checkTicketException checks the repeat flag and
 * hands non-invoice tickets to the inherited checkUnTicketInvoiceException. For invoices it checks
 * the number, code, tax numbers, date, amounts and the type-dependent check code, with no QR or
 * printed-value comparison. checkTicketWarning only flags a missing invoice seal on invoice
 * tickets. Both methods return an object mapping field codes to messages, which is empty when
 * nothing is found.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta.Ticket;

import java.util.Arrays;

import org.springframework.stereotype.Service;

/**
 * 单证异常&预警逻辑
 *
 */
@Dispatch(tenantCode = "seazen")
@Service
public class SEAZENTicketExceWarnService extends DefaultTicketExceWarnService {


    private final BaseBillService baseBillService;


    public SEAZENTicketExceWarnService(BaseBillService baseBillService) {
        this.baseBillService = baseBillService;
    }

    // 2000-01-01 00:00:00 (UTC+8)
    public static final long YEAR_2000 = 946656000000L;

    /**
     * A null ticket gives an empty object. Otherwise each failed rule stores one message under
     * that field's code, so later rules never collide with earlier ones for the same field.
     */
    @Override
    public JSONObject checkTicketException(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }

        if (YesOrNoEnum.YES.getCode().equals(ticket.getInteger(Ticket.IS_REPEAT.code()))) {
            result.put("is_repeat", "单证重复");
        }
        String ticketCode = ticket.getString(Ticket.TICKET_CODE.code());
        // Tickets not coded ticketInvoice, including a null code, stop after the repeat flag and
        // the inherited non-invoice checks.
        if (!"ticketInvoice".equals(ticketCode)) {
            result.putAll(checkUnTicketInvoiceException(ticket));
            return result;
        }


        String invoiceNo = ticket.getString(Ticket.INVOICE_NO.code());
        // An empty number is reported as missing; otherwise it must be exactly 8 or 9 digits. For
        // example, 123456789 passes and 1234567 fails.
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
            // Tax numbers are optional, but when present they need an allowed length and only
            // digits or uppercase letters. For example, an 18-character value with a lowercase
            // letter fails.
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
        // The date is epoch milliseconds, and a non-null value earlier than YEAR_2000 is rejected.
        // A null date already received the empty message.
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            result.put(Ticket.INVOICE_DATE.code(), "发票日期不合规;");
        }

        // 专票及SE单据的不含税金额不可为空
        String invoiceType = ticket.getString(Ticket.INVOICE_TYPE.code());
        String amountWithoutTax = ticket.getString(Ticket.AMOUNT_WITHOUT_TAX.code());
        // The amount without tax is mandatory only for S and SE. A present amount of any type must
        // still pass ValidatorUtil.isAmount.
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
            if (ValidatorUtil.isEmpty(checkCode)) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不可为空;");
            }
        }
        // CB is excluded because it follows the five-character rule below, while these types
        // accept 6 to 20 word characters.
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CJ.getCode(),
            InvoiceType.CT.getCode())
            .contains(invoiceType)) {
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{6,20}$")) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }
        // A CB check code must be exactly five word characters. For example, A1b2_ passes and A1b2
        // fails.
        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{5}$")) {
                result.put(Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }
        return result;
    }

    /**
     * Warnings apply only to invoice tickets. Repeats are not reported here, only in the exception
     * check.
     */
    @Override
    public JSONObject checkTicketWarning(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }
        String ticketCode = ticket.getString(Ticket.TICKET_CODE.code());
        if (!"ticketInvoice".equals(ticketCode)) {
            return result;
        }
        String invoiceType = ticket.getString(Ticket.INVOICE_TYPE.code());
        // A missing type is not filtered out, so the seal check still runs. A present type other
        // than S, C or CE returns an empty result.
        if (ValidatorUtil.isNotEmpty(invoiceType)) {
            // 普票或者专票
            if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CE.getCode()).contains(invoiceType)) {
                return result;
            }
        }

        String isStamper = ticket.getString(Ticket.IS_STAMPER.code());
        // Only an explicit YesNo._0 value raises the warning, so a missing seal field adds
        // nothing.
        if (YesNo._0.getCode().equals(isStamper)) {
            result.put(Ticket.IS_STAMPER.code(), "发票专用章不存在，请核实;");
        }
        return result;
    }

    /**
     * Treats the purchaser as personal when both the name and the tax number are empty, or when
     * the tax number is empty and the name lacks 公司. For example, a name without 公司 and no tax
     * number gives true, and a name containing 公司 gives false.
     */
    private boolean isPersonalTicket(String purchaserName, String purchaserTaxNo) {
        if (ValidatorUtil.isEmpty(purchaserName) && ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return true;
        }
        if (!purchaserName.contains("公司") && ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return true;
        }
        return false;
    }
}
