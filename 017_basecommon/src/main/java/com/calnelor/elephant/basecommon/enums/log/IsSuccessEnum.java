/*
 * Whether an interface call succeeded, with success coded 1 and failure 0.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 接口调用是否成功
 */
public enum IsSuccessEnum {
    SUCCESS(1, "成功"),
    FAIL(0, "失败");

    private Integer code;
    private String name;

    IsSuccessEnum(Integer code, String name) {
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
