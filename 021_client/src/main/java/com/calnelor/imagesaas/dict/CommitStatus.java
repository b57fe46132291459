/*
 * Two-value enum with codes "0" and "1"; toString returns the code, so it prints "0" or "1"
 * wherever the enum is turned into a string.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CommitStatus. */
public enum CommitStatus {
    _0("0", ""),
    _1("1", "");

    private final String code;
    private final String desc;

    CommitStatus(String code, String desc) {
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
