/*
 * Enum of check groups, each pairing a lower-case code with a Chinese display description that
 * getDesc returns; fromCode turns a stored code back into a constant.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary CheckGroup. */
public enum CheckGroup {
    BASE("base", "基础校验"),
    ERROR_CODE_NO("error_code_no", "串号校验"),
    LEGAL_PERSON("legal_person", "发票主体校验"),
    REPEAT("repeat", "重复");

    private final String code;
    private final String desc;

    CheckGroup(String code, String desc) {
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
     * Returns the first constant whose code equals the argument, or null when none does, e.g.
     * fromCode("repeat") gives REPEAT and fromCode("base ") gives null.
     */
    public static CheckGroup fromCode(String code) {
        for (CheckGroup item : values()) {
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
