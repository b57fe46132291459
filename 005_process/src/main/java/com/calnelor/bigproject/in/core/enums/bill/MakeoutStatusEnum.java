/*
 * Invoicing state of a bill; its one constant, NO_ISSUE, has code 0 and marks a bill not yet
 * invoiced.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 开票状态
 */
public enum MakeoutStatusEnum {
    NO_ISSUE(0, "未开票");

    private final Integer code;
    private final String name;

    MakeoutStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
