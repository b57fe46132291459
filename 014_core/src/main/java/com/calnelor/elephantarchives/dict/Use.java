/*
 * Dictionary of usage state, where code "0" marks unused and "1" used. Each constant stores its
 * code and Chinese label, read through the two getters.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 使用 (dictionary of the archives entity model)
 */
public enum Use {
    _0("0", "未使用"),
    _1("1", "已使用");

    private final String code;
    private final String desc;

    Use(String code, String desc) {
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
