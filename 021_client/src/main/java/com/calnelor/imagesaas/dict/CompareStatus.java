/*
 * Single-constant enum for code "1"; the code and description are fixed at construction, and
 * toString returns "1" rather than the name "_1".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CompareStatus. */
public enum CompareStatus {
    _1("1", "");

    private final String code;
    private final String desc;

    CompareStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
