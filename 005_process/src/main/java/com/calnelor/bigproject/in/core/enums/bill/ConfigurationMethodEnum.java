/*
 * How a bill was matched to invoices, stored as an integer code: 1 for automatic matching, 2 for
 * manual matching.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 配单方式
 */
public enum ConfigurationMethodEnum {
    AUTO(1, "自动配单"),
    MANUAL(2, "手工配单");

    private final Integer code;
    private final String name;

    ConfigurationMethodEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
