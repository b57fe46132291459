/*
 * Holds the check sign status codes 0 and 2 with empty descriptions and prints each constant as
 * its code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary CheckSignStatus. */
public enum CheckSignStatus {
    _0("0", ""),
    _2("2", "");

    private final String code;
    private final String desc;

    CheckSignStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the constant whose code equals the argument; 1, any other unlisted code, or null
     * gives null.
     */
    public static CheckSignStatus fromCode(String code) {
        for (CheckSignStatus item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
