/*
 * Business types; BANK is the only one, and its code is the text BANK itself, not a number.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 业务类型
 */
public enum BusinessTypeEnum {
    BANK("BANK", "银行");

    private final String code;
    private final String name;

    BusinessTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
