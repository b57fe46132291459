/*
 * Holds the MultipurposeTicketModel codes 0 and 1 with empty descriptions; desc() returns the same
 * as getDesc, and toString prints the code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary MultipurposeTicketModel. */
public enum MultipurposeTicketModel {
    _0("0", ""),
    _1("1", "");

    private final String code;
    private final String desc;

    MultipurposeTicketModel(String code, String desc) {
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
     * Returns _0 for "0" and _1 for "1"; any other string, including "01", or null returns null,
     * because matching uses String.equals.
     */
    public static MultipurposeTicketModel fromCode(String code) {
        for (MultipurposeTicketModel item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public String desc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
