/*
 * Verification status of a ticket, moving through codes 0 to 4 from waiting to done or not needed.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 验真状态
 */
public enum CheckStatusEnum {
    DEFAULT(0, "待验真"),
    CHECKING(1, "验真中"),
    SUCCESS(2, "验真成功"),
    FAILED(3, "验真失败"),
    NOT_CHECK(4, "无需验真");

    private Integer code;
    private String name;

    CheckStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static CheckStatusEnum fromCode(Integer code) {
        // Returns the constant with the same integer value, so code 2 gives SUCCESS; null or
        // unknown codes give null.
        return Stream.of(CheckStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
