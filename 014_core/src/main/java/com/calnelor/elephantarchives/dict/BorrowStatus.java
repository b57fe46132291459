package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 借阅状态 (dictionary of the archives entity model)
 */
public enum BorrowStatus {
    /**
     * Codes "0" and "1" equal the ordinals here, but lookups go by code.
     */
    _0("0", "未借阅"),
    _1("1", "借阅中");

    private final String code;
    private final String desc;

    BorrowStatus(String code, String desc) {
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
    public static BorrowStatus fromCode(String code) {
        // A null code returns null without throwing, because equals(null) is false.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
