/*
 * Lists the bill data status codes 0, 1, 2, 3, 4 and 6, each with an empty description, and prints
 * each constant as its code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary BillDataStatus. */
public enum BillDataStatus {
    _0("0", ""),
    _1("1", ""),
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

    /**
     * Scans the six constants in order; an unlisted code such as 5, or null, returns null rather
     * than throwing.
     */
    public static BillDataStatus fromCode(String code) {
        for (BillDataStatus item : values()) {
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
