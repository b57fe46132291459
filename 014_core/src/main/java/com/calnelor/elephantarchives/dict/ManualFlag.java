/*
 * Yes/no dictionary for a manual flag, with code "0" meaning no and "1" yes. Ordinals match codes
 * here because _0 is declared first.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 手工标识 (dictionary of the archives entity model)
 */
public enum ManualFlag {
    _0("0", "否"),
    _1("1", "是");

    private final String code;
    private final String desc;

    ManualFlag(String code, String desc) {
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
