/*
 * Kinds of invoice status change pushed to the coordination side, as codes: 1 for scanned, 2 for
 * returned.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 推送协同的发票状态变更类型
 */
public enum InvoiceStatusChangeEnum {
    SCAN(1, "扫描"),
    RETREAT(2, "退回");

    private final Integer code;
    private final String name;

    InvoiceStatusChangeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
