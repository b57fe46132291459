/*
 * Enum of invoice status codes "1" through "5", turned back into constants from stored text by
 * fromCode.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary InvoiceStatus. */
public enum InvoiceStatus {
    _1("1", ""),
    _2("2", ""),
    _3("3", ""),
    _4("4", ""),
    _5("5", "");

    private final String code;
    private final String desc;

    InvoiceStatus(String code, String desc) {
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
     * Walks values() comparing codes with String.equals, so fromCode("6") and fromCode(null) both
     * return null, while fromCode("4") returns _4.
     */
    public static InvoiceStatus fromCode(String code) {
        for (InvoiceStatus item : values()) {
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
