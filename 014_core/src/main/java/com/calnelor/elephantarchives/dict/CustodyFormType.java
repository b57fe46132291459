package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 保管形式 (dictionary of the archives entity model)
 */
public enum CustodyFormType {
    _1("1", "纸质"),
    _2("2", "电子"),
    /**
     * _3 has its own code "3"; it is not a combination of the _1 and _2 codes.
     */
    _3("3", "纸质+电子");

    private final String code;
    private final String desc;

    CustodyFormType(String code, String desc) {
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
    public static CustodyFormType fromCode(String code) {
        // Null or unknown codes return null; a switch on that null result throws
        // NullPointerException.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
