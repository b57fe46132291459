/*
 * Single-constant enum for code "0"; valueOf("0") throws, because valueOf expects the constant
 * name "_0", not the code.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary BackReason. */
public enum BackReason {
    _0("0", "");

    private final String code;
    private final String desc;

    BackReason(String code, String desc) {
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
