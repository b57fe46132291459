/*
 * Holds the single exception status code 0 with an empty description; toString returns the code,
 * so _0 prints as 0.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary ExceptionStatus. */
public enum ExceptionStatus {
    _0("0", "");

    private final String code;
    private final String desc;

    ExceptionStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
