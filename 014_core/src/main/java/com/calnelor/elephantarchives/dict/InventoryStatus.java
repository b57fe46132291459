package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 盘点状态 (dictionary of the archives entity model)
 */
public enum InventoryStatus {
    /**
     * Codes start at "1"; no entry has code "0".
     */
    _1("1", "盘点中"),
    _2("2", "已完成"),
    _3("3", "已取消");

    private final String code;
    private final String desc;

    InventoryStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The entry of the code, null for an unknown one. */
    public static InventoryStatus fromCode(String code) {
        // Null or unmatched codes return null, and a switch on a null enum throws
        // NullPointerException.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
