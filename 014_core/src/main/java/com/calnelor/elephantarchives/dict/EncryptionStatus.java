/*
 * Maps the encryption status codes "0" and "1" to their display text. The names use an underscore
 * prefix because Java names can't begin with a digit.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 加密状态 (dictionary of the archives entity model)
 */
public enum EncryptionStatus {
    _0("0", "未加密"),
    _1("1", "已加密");

    private final String code;
    private final String desc;

    EncryptionStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
