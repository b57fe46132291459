/*
 * Holds the single settlement type code ar with an empty description; toString returns the
 * lowercase code, not the constant name AR.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary SettlementType. */
public enum SettlementType {
    AR("ar", "");

    private final String code;
    private final String desc;

    SettlementType(String code, String desc) {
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
