/*
 * Two-value dictionary for an exception flag. Each constant carries a fixed code string, "0" for
 * normal and "1" for abnormal, plus its Chinese label.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 异常标识 (dictionary of the archives entity model)
 */
public enum ExceptionFlag {
    _0("0", "正常"),
    _1("1", "异常");

    private final String code;
    private final String desc;

    ExceptionFlag(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
