package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 有无 (dictionary of the archives entity model)
 */
public enum HasOrNot {
    /**
     * _1 is declared first, so ordinal 0 belongs to code "1". Never use ordinal() as the code.
     */
    _1("1", "有"),
    _0("0", "无");

    private final String code;
    private final String desc;

    HasOrNot(String code, String desc) {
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
    public static HasOrNot fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
