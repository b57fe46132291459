/*
 * Dictionary of top-level style categories: two cover variants, "cover_a" and "cover_b", and a
 * process form, "process_form". Each code is the lowercase constant name; for example, COVER_A
 * gives "cover_a".
 */
package com.calnelor.elephantarchives.dict;

/**
 * 样式大类 (dictionary of the archives entity model)
 */
public enum StyleLargeType {
    COVER_A("cover_a", "封面A"),
    COVER_B("cover_b", "封面B"),
    PROCESS_FORM("process_form", "流程单");

    private final String code;
    private final String desc;

    StyleLargeType(String code, String desc) {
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
