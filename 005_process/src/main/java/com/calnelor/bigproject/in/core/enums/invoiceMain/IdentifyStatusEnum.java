/*
 * Recognition and verification state of an invoice: 1 verified, 3 deduction confirmed. Because the
 * codes skip 2, ordinal and code differ.
 */
package com.calnelor.bigproject.in.core.enums.invoiceMain;

/**
 * 发票识别验真状态
 */
public enum IdentifyStatusEnum {
    SUCCESS(1, "验真成功"),
    DEDUCTION_CONFIRMED(3, "已确认抵扣");

    private final Integer code;
    private final String name;

    IdentifyStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
