/*
 * Enum of transform status codes "1" and "3"; _3.ordinal() is 1, so the code comes from getCode or
 * toString, not from ordinal().
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary TransformStatus. */
public enum TransformStatus {
    _1("1", ""),
    _3("3", "");

    private final String code;
    private final String desc;

    TransformStatus(String code, String desc) {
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
