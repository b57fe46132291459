package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 凭证类型 (dictionary of the archives entity model)
 */
public enum VoucherType {
    /**
     * Each code equals its constant name, so valueOf and fromCode agree on valid input. For
     * unknown input valueOf throws, while fromCode returns null.
     */
    A001001("A001001", "记账凭证"),
    A001002("A001002", "收款凭证"),
    A001003("A001003", "付款凭证"),
    A001004("A001004", "转账凭证"),
    A001005("A001005", "其他凭证");

    private final String code;
    private final String desc;

    VoucherType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The entry of the code, null for an unknown one. */
    public static VoucherType fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
