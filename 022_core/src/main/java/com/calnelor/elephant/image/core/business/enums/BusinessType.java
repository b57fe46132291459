/*
 * Maps business-type codes "1" to "5" to two description texts each.
 */
package com.calnelor.elephant.image.core.business.enums;

import java.util.stream.Stream;

public enum BusinessType {
    /**
     * The second text is desc. The third is rsunDesc, and it is the only text filled in for _3 to
     * _5.
     */
    _1("1", "对公合同付款", "无合同付款"),
    _2("2", "无票付款", "合同付款"),
    _3("3", "","框架付款"),
    _4("4","", "出差报销"),
    _5("5", "", "招待费报销"),
    ;

    private final String code;
    private final String desc;
    private final String rsunDesc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    BusinessType(String code, String desc, String rsunDesc) {
        this.code = code;
        this.desc = desc;
        this.rsunDesc = rsunDesc;
    }

    /**
     * Returning the code means string concatenation and logging show "1", not "_1".
     */
    @Override
    public String toString() {
        return code;
    }

    /**
     * Returns null for an unknown code. It also returns null for a null code, because no code
     * equals null.
     */
    public static BusinessType fromCode(String code) {
        return Stream.of(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }

    public String getRsunDesc() {
        return rsunDesc;
    }
}
