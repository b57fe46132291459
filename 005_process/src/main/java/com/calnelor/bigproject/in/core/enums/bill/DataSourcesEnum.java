/*
 * Source of a pre-order link; its one constant, BILL, returns code 1 from getCode.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 预配单关系来源
 */
public enum DataSourcesEnum {
    BILL(1, "单据");

    private final Integer code;
    private final String name;

    DataSourcesEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
