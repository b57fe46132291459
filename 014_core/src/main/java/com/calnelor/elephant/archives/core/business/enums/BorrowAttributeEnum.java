/*
 * Names the two borrowing modes, single item or whole group, by the string codes 'alone' and
 * 'group', each with a Chinese description.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 借阅属性枚举
 */
public enum BorrowAttributeEnum {
    /**
     * 单独借阅
     */
    ALONE("alone", "单独借阅"),
    /**
     * 整组借阅
     */
    GROUP("group", "整组借阅"),
    ;
    private final String value;
    private final String des;

    private BorrowAttributeEnum(String value, String des) {
        this.value = value;
        this.des = des;
    }

    /**
     * Exact, case-sensitive match; a null or unknown string gives an empty Optional.
     */
    public static Optional<BorrowAttributeEnum> fromValue(String value) {
        return Arrays.stream(values()).filter(t -> t.getValue().equals(value)).findFirst();
    }

    /**
     * Same lookup, but returns null instead of an empty Optional.
     */
    public static BorrowAttributeEnum fromValueEnum(String value) {
        return fromValue(value).orElse(null);
    }

    public String getValue() {
        return value;
    }

    public String getDes() {
        return des;
    }
}
