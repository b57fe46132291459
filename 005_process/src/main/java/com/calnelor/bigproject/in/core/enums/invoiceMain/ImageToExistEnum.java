/*
 * Whether an invoice image exists, stored as 0 for absent and 1 for present and read through
 * getCode.
 */
package com.calnelor.bigproject.in.core.enums.invoiceMain;

/**
 * 影像是否存在
 */
public enum ImageToExistEnum {
    NO_EXISTENT(0, "不存在"),
    EXISTENT(1, "存在");

    private final Integer code;
    private final String name;

    ImageToExistEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
