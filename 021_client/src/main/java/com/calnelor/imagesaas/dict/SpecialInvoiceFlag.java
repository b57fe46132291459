/*
 * Enum of special invoice flag codes "0" and "5", with fromCode to turn a stored flag string back
 * into a constant.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary SpecialInvoiceFlag. */
public enum SpecialInvoiceFlag {
    _0("0", ""),
    _5("5", "");

    private final String code;
    private final String desc;

    SpecialInvoiceFlag(String code, String desc) {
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
     * Returns the constant whose code equals the argument, or null otherwise: fromCode("5") gives
     * _5, and fromCode("1") or fromCode(null) gives null.
     */
    public static SpecialInvoiceFlag fromCode(String code) {
        for (SpecialInvoiceFlag item : values()) {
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
