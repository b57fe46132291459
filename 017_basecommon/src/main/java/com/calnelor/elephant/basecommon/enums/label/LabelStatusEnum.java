/*
 * Status of a label with its integer code; only the enabled state, code 1, exists.
 */
package com.calnelor.elephant.basecommon.enums.label;

/**
 * 标签状态
 */
public enum LabelStatusEnum {
    ENABLE(1, "启用");

    private Integer code;
    private String name;

    LabelStatusEnum(Integer code, String name) {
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
