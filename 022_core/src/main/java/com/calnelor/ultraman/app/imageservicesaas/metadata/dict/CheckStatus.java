/*
 * Holds the single check status code 2 with an empty description; getCode, code() and toString
 * each return 2, so _2 prints as 2.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary CheckStatus. */
public enum CheckStatus {
    _2("2", "");

    private final String code;
    private final String desc;

    CheckStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String code() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
