/*
 * Invoice types, each with a short type code, a display name and the ticket object code it is
 * stored under. VAT invoices share the ticketInvoice_ prefix with the type code appended, while
 * train and flight tickets and attachments use their own object codes. fromTicketCode reverses
 * that mapping.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 发票类型：code为票据类型编码，ticketCode为票据对象编码（增值税发票为 ticketInvoice_发票类型）
 */
public enum InvoiceTypeEnum {
    /**
     * ticketCode follows the pattern ticketInvoice_ plus code, so code s maps to ticketInvoice_s.
     */
    S_INVOICE("s", "增值税专用发票", "ticketInvoice_s"),
    C_INVOICE("c", "增值税普通发票", "ticketInvoice_c"),
    CE_INVOICE("ce", "增值税电子普通发票", "ticketInvoice_ce"),
    SE_INVOICE("se", "增值税电子专用发票", "ticketInvoice_se"),
    J_INVOICE("j", "机动车销售统一发票", "ticketInvoice_j"),
    CJ_INVOICE("cj", "增值税普通发票（卷票）", "ticketInvoice_cj"),
    CT_INVOICE("ct", "增值税电子普通发票（通行费）", "ticketInvoice_ct"),
    CB_INVOICE("cb", "增值税电子普通发票（区块链）", "ticketInvoice_cb"),
    CD_INVOICE("cd", "浙江通用（电子）发票", "ticketInvoice_cd"),
    QS_INVOICE("qs", "全电专用发票", "ticketInvoice_qs"),
    QC_INVOICE("qc", "全电普通发票", "ticketInvoice_qc"),
    /**
     * These last three break the prefix pattern and reuse the plain ticket object codes, so
     * ticketTrain maps back to T_INVOICE.
     */
    T_INVOICE("t", "火车票", "ticketTrain"),
    X_INVOICE("x", "航空运输电子客票行程单", "ticketPlane"),
    F_ATTACHMENT("f", "附件", "ticketAttachment");

    private String code;
    private String name;
    private String ticketCode;

    InvoiceTypeEnum(String code, String name, String ticketCode) {
        this.code = code;
        this.name = name;
        this.ticketCode = ticketCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    /**
     * Returns null for an unknown or null ticket code.
     */
    public static InvoiceTypeEnum fromTicketCode(String ticketCode) {
        // Compares whole strings, so ticketInvoice_s gives S_INVOICE but ticketInvoice alone
        // matches nothing.
        return Stream.of(InvoiceTypeEnum.values()).filter(t -> t.ticketCode.equals(ticketCode)).findFirst().orElse(null);
    }
}
