/*
 * Flag for a pre-order link in conflict; its only constant, CONFLICT, returns code 1 from getCode.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 预配单关系冲突标记
 */
public enum ConflictStatusEnum {
    CONFLICT(1, "冲突");

    private final Integer code;
    private final String name;

    ConflictStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
