/*
 * Enum of codes "1" and "99"; toString returns the code, and the ordinal differs from it:
 * _99.ordinal() is 1 while its code is "99".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CalculateStatus. */
public enum CalculateStatus {
    _1("1", ""),
    _99("99", "");

    private final String code;
    private final String desc;

    CalculateStatus(String code, String desc) {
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
