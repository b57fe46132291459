/*
 * Business bill type. Unlike the other enums its code is a String, so ALREADY_INVOICED compares as
 * "2", not as the number 2.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 业务单类型
 */
public enum SalesbillTypeEnum {
    ALREADY_INVOICED("2", "已开票");

    private final String code;
    private final String name;

    SalesbillTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
