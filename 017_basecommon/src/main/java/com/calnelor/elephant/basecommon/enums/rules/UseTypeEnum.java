/*
 * Scope in which a rule applies, with an integer code; only tenant scope, code 1, exists.
 */
package com.calnelor.elephant.basecommon.enums.rules;

/**
 * 规则使用范围
 */
public enum UseTypeEnum {
    TENANT(1, "租户");

    private Integer code;
    private String name;

    UseTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
