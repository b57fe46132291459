/*
 * Enum of invoice types keyed by short lower-case codes such as "s", "ce" and "qs"; some constants
 * carry a Chinese description, and fromCode maps a stored code back to its constant.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary InvoiceType. */
public enum InvoiceType {
    C("c", "增值税普通发票"),
    J("j", "机动车销售统一发票"),
    P("p", "航空运输电子客票行程单"),
    S("s", "增值税专用发票"),
    T("t", "火车票"),
    CB("cb", "增值税电子普通发票（区块链）"),
    CD("cd", "浙江通用（电子）发票"),
    CE("ce", "增值税电子普通发票"),
    CJ("cj", "增值税普通发票（卷票）"),
    CT("ct", "增值税电子普通发票（通行费）"),
    CZ("cz", ""),
    FC("fc", ""),
    FJ("fj", "附件"),
    IM("im", "通用机打发票"),
    QC("qc", "全电普通发票"),
    QS("qs", "全电专用发票"),
    SE("se", "增值税电子专用发票"),
    SZ("sz", ""),
    VS("vs", "二手车发票"),
    BUS("bus", ""),
    CDF("cdf", ""),
    FCE("fce", ""),
    MHE("mhe", ""),
    MOE("moe", ""),
    SALE("sale", ""),
    TAXI("taxi", ""),
    TOLL("toll", ""),
    MULTI("multi", ""),
    OTHER("other", ""),
    QUOTA("quota", ""),
    PAYMENT("payment", ""),
    VIRTUAL("virtual", "");

    private final String code;
    private final String desc;

    InvoiceType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear, case-sensitive match on code: fromCode("se") returns SE, fromCode("SE") returns
     * null, and a null or unlisted code also returns null.
     */
    public static InvoiceType fromCode(String code) {
        for (InvoiceType item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returning the code means an InvoiceType written into a string or a log shows "cb", not "CB".
     */
    @Override
    public String toString() {
        return code;
    }
}
