/*
 * Dictionary of index validity, where code "1" marks valid and "0" invalid. Because _1 is declared
 * first, its ordinal is 0 and does not match its code.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 索引状态 (dictionary of the archives entity model)
 */
public enum IndexStatus {
    _1("1", "有效"),
    _0("0", "无效");

    private final String code;
    private final String desc;

    IndexStatus(String code, String desc) {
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
