/*
 * Yes or no flag stored as 1 or 0, with a display name.
 */
package com.calnelor.elephant.basecommon.enums.common;

import java.util.stream.Stream;

/**
 * 是否
 */
public enum YesOrNoEnum {
    YES(1, "是"),
    NO(0, "否");

    private Integer code;
    private String name;

    YesOrNoEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static YesOrNoEnum fromCode(Integer code) {
        // Integer.equals compares by value, so any boxed 1 or 0 matches; null or any other number
        // returns null.
        return Stream.of(YesOrNoEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
