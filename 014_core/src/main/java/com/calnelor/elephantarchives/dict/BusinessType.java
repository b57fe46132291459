package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 业务类型 (dictionary of the archives entity model)
 */
public enum BusinessType {
    _1("1", "费用报销"),
    _2("2", "采购付款"),
    _3("3", "销售收款");

    private final String code;
    private final String desc;

    BusinessType(String code, String desc) {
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
    public static BusinessType fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
