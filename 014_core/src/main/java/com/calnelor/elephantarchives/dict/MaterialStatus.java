package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 资料状态 (dictionary of the archives entity model)
 */
public enum MaterialStatus {
    /**
     * Codes start at "1" and there is no "0" entry, so fromCode("0") returns null.
     */
    _1("1", "未归档"),
    _2("2", "已归档"),
    _3("3", "已出库");

    private final String code;
    private final String desc;

    MaterialStatus(String code, String desc) {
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
    public static MaterialStatus fromCode(String code) {
        // A null code also returns null instead of throwing.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
