/*
 * Whether a ticket has an exception, with 0 for none and 1 for present.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

/**
 * 异常状态
 */
public enum ExceptionStatusEnum {
    NO(0, "无异常"),
    YES(1, "有异常");

    private Integer code;
    private String name;

    ExceptionStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
