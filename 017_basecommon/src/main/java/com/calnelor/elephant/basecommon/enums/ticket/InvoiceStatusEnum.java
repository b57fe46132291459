/*
 * State of an invoice, from normal through voided to fully or partly reversed, coded 1 to 4.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 发票状态
 */
public enum InvoiceStatusEnum {
    NORMAL(1, "正常"),
    INVALID(2, "作废"),
    BEEN_RED(3, "已红冲"),
    PART_BEEN_RED(4, "部分红冲");

    private Integer code;
    private String name;

    InvoiceStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static InvoiceStatusEnum fromCode(Integer code) {
        // Finds the state by integer code, so 3 gives BEEN_RED; null or out-of-range codes give
        // null.
        return Stream.of(InvoiceStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
