/*
 * Enum of bill data status codes "0", "2", "3", "4" and "6"; the codes are not contiguous, so no
 * code can be derived from ordinal(): _2.ordinal() is 1.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary BillDataStatus. */
public enum BillDataStatus {
    _0("0", ""),
    _2("2", ""),
    _3("3", ""),
    _4("4", ""),
    _6("6", "");

    private final String code;
    private final String desc;

    BillDataStatus(String code, String desc) {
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
