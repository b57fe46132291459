/*
 * Kinds of status change for image invoices, by code: 1 means no return is needed, 2 means
 * deletion.
 */
package com.calnelor.bigproject.in.core.enums.invoiceMain;

/**
 * 影像发票状态变更类型
 */
public enum InvoiceStatusTypeEnum {
    NO_NEED_RETURN(1, "无需退回"),
    DELETE(2, "删除");

    private final Integer code;
    private final String name;

    InvoiceStatusTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
