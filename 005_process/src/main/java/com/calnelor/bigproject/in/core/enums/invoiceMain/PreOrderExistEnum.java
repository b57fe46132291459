/*
 * Whether an invoice has a pre-order link: 0 none, 1 present, 2 in conflict. auditPass sets 0 when
 * it releases a voided bill's invoices.
 */
package com.calnelor.bigproject.in.core.enums.invoiceMain;

/**
 * 订单异常状态: 预配单关系
 */
public enum PreOrderExistEnum {
    NO_EXISTENT(0, "不存在"),
    EXISTENT(1, "存在"),
    CONFLICT(2, "冲突");

    private final Integer code;
    private final String name;

    PreOrderExistEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
