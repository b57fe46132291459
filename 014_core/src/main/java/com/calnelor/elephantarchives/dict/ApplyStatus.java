/*
 * Maps the apply status codes "0" and "1" to their display text. The names start with an
 * underscore because a Java identifier cannot begin with a digit.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 申请状态 (dictionary of the archives entity model)
 */
public enum ApplyStatus {
    _0("0", "未申请"),
    _1("1", "已申请");

    private final String code;
    private final String desc;

    ApplyStatus(String code, String desc) {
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
