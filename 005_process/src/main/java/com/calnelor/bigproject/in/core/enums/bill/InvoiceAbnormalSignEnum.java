/*
 * Invoice anomaly flag; its one constant, NORMAL, has code 0, meaning no anomaly is marked.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 发票异常标记
 */
public enum InvoiceAbnormalSignEnum {
    NORMAL(0, "正常");

    private final Integer code;
    private final String name;

    InvoiceAbnormalSignEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
