/*
 * Enum of three audit status codes, "0", "1" and "2", each with a description, parsed back from
 * stored text through fromCode.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary AuditStatus. */
public enum AuditStatus {
    _0("0", ""),
    _1("1", ""),
    _2("2", "");

    private final String code;
    private final String desc;

    AuditStatus(String code, String desc) {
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
     * Linear scan over values(); an unknown or null code matches nothing and yields null, e.g.
     * fromCode("3") returns null while fromCode("1") returns _1.
     */
    public static AuditStatus fromCode(String code) {
        for (AuditStatus item : values()) {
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
