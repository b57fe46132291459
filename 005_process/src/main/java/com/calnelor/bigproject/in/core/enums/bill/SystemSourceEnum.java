/*
 * Where an invoice came from, by code: 1 from the image system, 2 from coordination, 3 from the
 * state tax service.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 发票来源
 */
public enum SystemSourceEnum {
    SOURC_IMAGE(1, "影像"),
    SOURC_TEAMWORK(2, "协同"),
    STATE_TAX(3, "国税");

    private final Integer code;
    private final String name;

    SystemSourceEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
