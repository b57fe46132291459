/*
 * Dictionary of retention periods whose codes are year counts, "10" and "30", with "0" labelled
 * permanent. Because _0 is declared last, its ordinal is 2, not 0.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 保管期限 (dictionary of the archives entity model)
 */
public enum TypePeriod {
    _10("10", "10年"),
    _30("30", "30年"),
    _0("0", "永久");

    private final String code;
    private final String desc;

    TypePeriod(String code, String desc) {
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
