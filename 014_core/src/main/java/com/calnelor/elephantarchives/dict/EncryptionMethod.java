/*
 * Holds the single encryption method entry, pairing its lowercase stored code with its display
 * text. There is no lookup by code.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 加密方式 (dictionary of the archives entity model)
 */
public enum EncryptionMethod {
    MD5("md5", "MD5");

    private final String code;
    private final String desc;

    EncryptionMethod(String code, String desc) {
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
