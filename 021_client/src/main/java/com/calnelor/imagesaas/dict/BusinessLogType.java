/*
 * Enum of codes "1" and "2" with descriptions; toString yields the code, so
 * String.valueOf(BusinessLogType._2) is "2", while name() stays "_2".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary BusinessLogType. */
public enum BusinessLogType {
    _1("1", ""),
    _2("2", "");

    private final String code;
    private final String desc;

    BusinessLogType(String code, String desc) {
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
