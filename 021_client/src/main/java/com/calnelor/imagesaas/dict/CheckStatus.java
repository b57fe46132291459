/*
 * Enum of check status codes "0", "1", "3" and "4", with lookup from a stored code through
 * fromCode.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CheckStatus. */
public enum CheckStatus {
    _0("0", ""),
    _1("1", ""),
    _3("3", ""),
    _4("4", "");

    private final String code;
    private final String desc;

    CheckStatus(String code, String desc) {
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
     * Scans values() in order and returns null for any code not listed, so fromCode("2") and
     * fromCode(null) both give null, which callers must handle.
     */
    public static CheckStatus fromCode(String code) {
        for (CheckStatus item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
