/*
 * Lists eight lowercase invoice type codes: c, j, s, cj, qc, qs, sz and vs. Each has a Chinese
 * description except sz, whose description is empty, and toString prints the code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary InvoiceType. */
public enum InvoiceType {
    C("c", "增值税普通发票"),
    J("j", "机动车销售统一发票"),
    S("s", "增值税专用发票"),
    CJ("cj", "增值税普通发票（卷票）"),
    QC("qc", "全电普通发票"),
    QS("qs", "全电专用发票"),
    SZ("sz", ""),
    VS("vs", "二手车发票");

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
     * Matches case-sensitively: fromCode("cj") returns CJ, while "CJ" or null returns null.
     */
    public static InvoiceType fromCode(String code) {
        for (InvoiceType item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
