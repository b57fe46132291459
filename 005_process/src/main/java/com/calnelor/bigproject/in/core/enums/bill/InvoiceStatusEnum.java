/*
 * Invoice states by code: 1 normal, 3 voided, 4 red-reversed. The codes are not consecutive, so
 * ordinal() does not match getCode().
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 发票状态
 */
public enum InvoiceStatusEnum {
    NORMAL(1, "正常"),
    INVALID(3, "作废"),
    RED(4, "红冲");

    private final Integer code;
    private final String name;

    InvoiceStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
