/*
 * Lists the five ticket relation types sales, sheet, attach, repeat and series, each with an empty
 * description, and prints each as its lowercase code.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary TicketRelType. */
public enum TicketRelType {
    SALES("sales", ""),
    SHEET("sheet", ""),
    ATTACH("attach", ""),
    REPEAT("repeat", ""),
    SERIES("series", "");

    private final String code;
    private final String desc;

    TicketRelType(String code, String desc) {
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
     * Case-sensitive linear search: fromCode("sales") gives SALES, but "SALES" or null gives null.
     */
    public static TicketRelType fromCode(String code) {
        for (TicketRelType item : values()) {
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
