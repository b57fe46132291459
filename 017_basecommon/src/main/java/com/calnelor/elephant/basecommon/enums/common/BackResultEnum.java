/*
 * Codes for the outcome of sending data back, telling a record that needs no send-back from one
 * already deleted.
 */
package com.calnelor.elephant.basecommon.enums.common;

/**
 * 回传结果
 */
public enum BackResultEnum {
    NOT_NEED_BACK("0", "无需回传"),
    DELETE("1", "已删除");

    private String code;
    private String name;

    BackResultEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
