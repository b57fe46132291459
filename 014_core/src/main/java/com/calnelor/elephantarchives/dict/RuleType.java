package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 规则类型 (dictionary of the archives entity model)
 */
public enum RuleType {
    /**
     * Only codes "1" and "2" resolve; fromCode returns null for anything else, including null.
     */
    _1("1", "单据规则"),
    _2("2", "凭证规则");

    private final String code;
    private final String desc;

    RuleType(String code, String desc) {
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
    public static RuleType fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
