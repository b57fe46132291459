package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 是否启用 (dictionary of the archives entity model)
 */
public enum UniteIsEnable {
    /**
     * _1 (enabled) is declared first, so ordinal 0 is code "1".
     */
    _1("1", "启用"),
    _0("0", "停用");

    private final String code;
    private final String desc;

    UniteIsEnable(String code, String desc) {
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
    public static UniteIsEnable fromCode(String code) {
        // Null or unknown codes return null; check before use.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
