/*
 * Holds the IsPublic codes 0, 2 and 3 with empty descriptions; getCode matches code(), getDesc
 * matches desc(), and toString prints the code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary IsPublic. */
public enum IsPublic {
    _0("0", ""),
    _2("2", ""),
    _3("3", "");

    private final String code;
    private final String desc;

    IsPublic(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear search by code; 1, any other unlisted code, or null gives null.
     */
    public static IsPublic fromCode(String code) {
        for (IsPublic item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public String code() {
        return code;
    }

    public String desc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
