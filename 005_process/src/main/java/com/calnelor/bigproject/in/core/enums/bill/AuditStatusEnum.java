/*
 * Audit outcomes; DisposeOrderService writes the code to audit_status, 1 after a pass and 2 after
 * a rejection.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 审批状态
 */
public enum AuditStatusEnum {
    PASS(1, "审批通过"),
    REJECT(2, "审批驳回");

    private final Integer code;
    private final String name;

    AuditStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
