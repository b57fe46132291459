/*
 * Dictionary of submission modes, "auto" or "manual", each with a Chinese label. getCode returns
 * the lowercase code, while name() returns "AUTO" or "MANUAL".
 */
package com.calnelor.elephantarchives.dict;

/**
 * 提交方式 (dictionary of the archives entity model)
 */
public enum SubmitType {
    AUTO("auto", "自动"),
    MANUAL("manual", "手工");

    private final String code;
    private final String desc;

    SubmitType(String code, String desc) {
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
