/*
 * Settlement bill states by code. DisposeOrderService.auditPass writes ALREADY_VOIDED, code 0, to
 * the status column, while codes 1 to 3 mark normal, awaiting confirmation and awaiting invoicing.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 结算单状态; 上传状态 0 作废
 */
public enum StatusEnum {
    ALREADY_VOIDED(0, "已作废"),
    NORMAL(1, "正常"),
    TO_BE_CONFIRMED(2, "待确认"),
    TO_BE_INVOICED(3, "待开票");

    private final Integer code;
    private final String name;

    StatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
