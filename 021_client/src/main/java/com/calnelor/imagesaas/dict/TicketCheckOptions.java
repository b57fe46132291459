/*
 * Code-and-description enum with lookup by code; no constants are declared, so values() is empty
 * and fromCode returns null for any input, null included.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary TicketCheckOptions. */
public enum TicketCheckOptions {
;

    private final String code;
    private final String desc;

    TicketCheckOptions(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static TicketCheckOptions fromCode(String code) {
        for (TicketCheckOptions item : values()) {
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
