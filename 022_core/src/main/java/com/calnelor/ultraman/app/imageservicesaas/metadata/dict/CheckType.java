/*
 * Holds the two check types with empty descriptions; the codes are lowercase, so getCode, code()
 * and toString give warning rather than the constant name WARNING.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary CheckType. */
public enum CheckType {
    WARNING("warning", ""),
    EXCEPTION("exception", "");

    private final String code;
    private final String desc;

    CheckType(String code, String desc) {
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
