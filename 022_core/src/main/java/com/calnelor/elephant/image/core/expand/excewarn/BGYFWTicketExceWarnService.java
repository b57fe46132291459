/*
 * Validates a ticket JSON for the "BGYFW" Dispatch tenant code and returns a JSONObject that maps
 * field keys to Chinese messages; an empty object means nothing was found. checkTicketException
 * first flags repeats. Tickets whose ticket_code is not "ticketInvoice" go to the inherited
 * checkUnTicketInvoiceException. Invoices instead get checks on number, code, both tax numbers,
 * date, amounts and check code, in that order. checkTicketWarning raises only a missing-stamp
 * warning for some invoice types. Each check writes under its field's key, so a later put for the
 * same key replaces an earlier message.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;

import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "BGYFW")
@Service
public class BGYFWTicketExceWarnService extends DefaultTicketExceWarnService {

    private final BaseBillService baseBillService;

    @Override
    public JSONObject checkTicketException(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }

        // The repeat flag is read as an Integer and compared with YesOrNoEnum.YES's code. It is
        // set before the ticket-type branch, so non-invoice tickets can carry it too.
        if (YesOrNoEnum.YES.getCode().equals(ticket.getInteger(EntityMeta.Ticket.IS_REPEAT.code()))) {
            result.put("is_repeat", "单证重复");
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Any other ticket code returns right after merging the inherited result, and putAll
        // replaces keys already set above if they repeat.
        if (!"ticketInvoice".equals(ticketCode)) {
            result.putAll(this.checkUnTicketInvoiceException(ticket));
            return result;
        }

        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        if (ValidatorUtil.isEmpty(invoiceNo)) {
            result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码不可为空;");
        } else if (!invoiceNo.matches("^[0-9]{8}$") && !invoiceNo.matches("^[0-9]{9}$")) {
            result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码[" + invoiceNo + "]不合规：发票号码为8,9位纯数字;");
        }

        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        if (ValidatorUtil.isEmpty(invoiceCode)) {
            result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码不可为空;");
        } else if (!invoiceCode.matches("^[0-9]{10}|[0-9]{12}$")) {
            result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码[" + invoiceCode + "]不合规：发票代码为10或12位纯数字;");
        }

        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // An empty purchaser tax number is allowed. A present one needs an allowed length and only
        // digits or uppercase letters, so a 16-character value or one with a lowercase letter is
        // reported.
        if (ValidatorUtil.isNotEmpty(purchaserTaxNo)
                && (!Arrays.asList(15, 17, 18, 20).contains(purchaserTaxNo.length()) || !purchaserTaxNo.matches("^[0-9A-Z]+$"))) {
            result.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), "购方税号[" + purchaserTaxNo + "]不合规：购方税号为长度15/17/18/20数字或大写英文字母组合;");
        }

        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        // Same length and character rule as the purchaser tax number, under the seller key.
        if (ValidatorUtil.isNotEmpty(sellerTaxNo)
                && (!Arrays.asList(15, 17, 18, 20).contains(sellerTaxNo.length()) || !sellerTaxNo.matches("^[0-9A-Z]+$"))) {
            result.put(EntityMeta.Ticket.SELLER_TAX_NO.code(), "销方税号[" + sellerTaxNo + "]不合规：销方税号为长度15/17/18/20数字或大写英文字母组合;");
        }

        Long invoiceDate = ticket.getLong(EntityMeta.Ticket.INVOICE_DATE.code());
        // A missing date gets only the empty message, because the range check below needs a
        // non-null value.
        if (ValidatorUtil.isEmpty(invoiceDate)) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "开票日期不可为空;");
        }

        /**
         * 开票日期<2000-01-01
         */
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "发票日期不合规;");
        }

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        String amountWithoutTax = ticket.getString(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code());
        // The amount without tax is required only for the S and SE invoice types; for other types
        // it is optional but still format-checked below.
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isEmpty(amountWithoutTax)) {
                result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不可为空;");
            }
        }

        // ValidatorUtil.isAmount decides the format. An empty value never reaches it, so this
        // never replaces the required message above.
        if (ValidatorUtil.isNotEmpty(amountWithoutTax) && !ValidatorUtil.isAmount(amountWithoutTax)) {
            result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不符合基础规则校验;");
        }

        String taxAmount = ticket.getString(EntityMeta.Ticket.TAX_AMOUNT.code());
        if (ValidatorUtil.isNotEmpty(taxAmount)) {
            if (!ValidatorUtil.isAmount(taxAmount)) {
                result.put(EntityMeta.Ticket.TAX_AMOUNT.code(), "税额不符合基础规则校验;");
            }
        }

        String checkCode = ticket.getString(EntityMeta.Ticket.CHECK_CODE.code());
        // CB is required here but left out of the next list because CB check codes have their own
        // length rule further down.
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(),
                InvoiceType.CB.getCode(), InvoiceType.CJ.getCode(),
                InvoiceType.CT.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isEmpty(checkCode)) {
                result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不可为空;");
            }
        }

        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(),
                InvoiceType.CJ.getCode(),
                InvoiceType.CT.getCode()).contains(invoiceType)) {
            // \w allows letters, digits and underscore; C, CE, CJ and CT codes need 6 to 20 of
            // them, so "12345" fails.
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{6,20}$")) {
                result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }

        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType)) {
            // CB check codes must be exactly 5 word characters, e.g. "1234a" passes and "123456"
            // fails.
            if (ValidatorUtil.isNotEmpty(checkCode) && !checkCode.matches("^\\w{5}$")) {
                result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }

        return result;
    }

    @Override
    public JSONObject checkTicketWarning(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if (!"ticketInvoice".equals(ticketCode)) {
            return result;
        }

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // An empty invoice type still goes on to the stamp check; a non-empty type outside S, C
        // and CE returns an empty result.
        if (ValidatorUtil.isNotEmpty(invoiceType) &&
                !Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CE.getCode()).contains(invoiceType)) {
            return result;
        }

        String isStamper = ticket.getString(EntityMeta.Ticket.IS_STAMPER.code());
        // Only the YesNo._0 code raises the warning, so a missing stamp flag gives no warning.
        if (YesNo._0.getCode().equals(isStamper)) {
            result.put(EntityMeta.Ticket.IS_STAMPER.code(), "发票专用章不存在，请核实;");
        }
        return result;
    }

    /**
     * Returns true when name and tax number are both empty, or when the tax number is empty and
     * the name lacks "公司". Any present tax number gives false.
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

    public BGYFWTicketExceWarnService(BaseBillService baseBillService) {
        this.baseBillService = baseBillService;
    }

    /**
     * Millisecond lower bound compared with the ticket's Long invoice date; earlier values get the
     * non-compliant date message.
     */
    public static final long YEAR_2000 = 946656000000L;
}
