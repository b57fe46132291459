package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 业务类型 (dictionary of the archives entity model)
 */
public enum BusinessType {
    /**
     * Codes start at "1", so ordinal() is one less than the code; _3 has ordinal 2.
     */
    _1("1", "对公业务"),
    _2("2", "对私业务"),
    _3("3", "手工凭证");

    private final String code;
    private final String desc;

    BusinessType(String code, String desc) {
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
    public static BusinessType fromCode(String code) {
        // Null or unknown codes return null, so check the result before switching on it.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
