package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 是否 (dictionary of the archives entity model)
 */
public enum UniteYesNo {
    /**
     * _1 (yes) is declared first, so ordinal 0 is code "1", not "0".
     */
    _1("1", "是"),
    _0("0", "否");

    private final String code;
    private final String desc;

    UniteYesNo(String code, String desc) {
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
    public static UniteYesNo fromCode(String code) {
        // Null or unknown codes return null; check before use.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
