package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 出库类型 (dictionary of the archives entity model)
 */
public enum OutboundType {
    /**
     * NONE is a real entry with code "none". fromCode returns NONE for "none", but null for null
     * or unknown input.
     */
    NONE("none", "无"),
    BORROW("borrow", "借阅"),
    TRANSFER("transfer", "转移"),
    APPRAISAL("appraisal", "鉴定"),
    MANUAL("manual", "手工");

    private final String code;
    private final String desc;

    OutboundType(String code, String desc) {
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
    public static OutboundType fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
