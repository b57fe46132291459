/*
 * Invoice matching state; DisposeOrderService.auditPass resets invoice_allocation_status to
 * STAY_MATCHING, code 0, when the bill is voided.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 发票配单状态
 */
public enum InvoiceConfigurationStatusEnum {
    STAY_MATCHING(0, "未完成配单"),
    ALREADY_MATCHING(1, "已完成配单");

    private final Integer code;
    private final String name;

    InvoiceConfigurationStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
