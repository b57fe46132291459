/*
 * Which copy of an invoice a record is, coded as the strings "1" for the invoice copy and "2" for
 * the deduction copy.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 发票联次
 */
public enum InvoiceSheetEnum {
    INVOICE("1", "发票联"),
    DEDUCTION("2", "抵扣联");

    private String code;
    private String name;

    InvoiceSheetEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static InvoiceSheetEnum fromCode(String code) {
        // Codes are strings, so an integer 1 must be turned into "1" before lookup; unmatched
        // codes give null.
        return Stream.of(InvoiceSheetEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
