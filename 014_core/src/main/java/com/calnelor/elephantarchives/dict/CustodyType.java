package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 保管类型 (dictionary of the archives entity model)
 */
public enum CustodyType {
    /**
     * Codes are lowercase, so valueOf("inbound") throws; use fromCode.
     */
    INBOUND("inbound", "在库"),
    OUTBOUND("outbound", "出库");

    private final String code;
    private final String desc;

    CustodyType(String code, String desc) {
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
    public static CustodyType fromCode(String code) {
        // A null code returns null because equals(null) is false.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
