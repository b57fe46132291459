/*
 * Enum of check categories whose codes are the lower-case forms of the constant names, such as
 * "compare_bill" for COMPARE_BILL, resolved from text by fromCode.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CheckCategory. */
public enum CheckCategory {
    BILL("bill", ""),
    COOP("coop", ""),
    TICKET("ticket", ""),
    COMPARE_BILL("compare_bill", ""),
    COMPARE_TICKET("compare_ticket", ""),
    SUPPLIER_TICKET("supplier_ticket", "");

    private final String code;
    private final String desc;

    CheckCategory(String code, String desc) {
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
     * Case-sensitive linear match on code: fromCode("compare_bill") returns COMPARE_BILL, but
     * fromCode("COMPARE_BILL") or fromCode(null) returns null.
     */
    public static CheckCategory fromCode(String code) {
        for (CheckCategory item : values()) {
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
