/*
 * Holds the single back type code "0" with an empty description; getCode, code() and toString each
 * return it, so _0 prints as 0 rather than as its constant name.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary BackType. */
public enum BackType {
    _0("0", "");

    private final String code;
    private final String desc;

    BackType(String code, String desc) {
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
