/*
 * Invoice warning states by integer code: 1 once the invoice is verified as genuine, 2 once it is
 * signed for.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 发票预警
 */
public enum EarlyWarningEnum {
    CHECKED(1, "已验真"),
    SIGNED(2, "已签收");

    private final Integer code;
    private final String name;

    EarlyWarningEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
