/*
 * Enum of codes "0", "2" and "3"; ordinals 0, 1 and 2 differ from the codes after the first, so
 * _2.ordinal() is 1 while its code is "2".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary RecStatus. */
public enum RecStatus {
    _0("0", ""),
    _2("2", ""),
    _3("3", "");

    private final String code;
    private final String desc;

    RecStatus(String code, String desc) {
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
