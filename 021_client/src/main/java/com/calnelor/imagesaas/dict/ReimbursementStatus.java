/*
 * Single-constant enum for code "2"; toString returns "2", and valueOf("2") throws because valueOf
 * looks up the constant name "_2".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary ReimbursementStatus. */
public enum ReimbursementStatus {
    _2("2", "");

    private final String code;
    private final String desc;

    ReimbursementStatus(String code, String desc) {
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
