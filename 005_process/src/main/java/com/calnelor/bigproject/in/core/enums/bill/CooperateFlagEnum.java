/*
 * Whether a bill is handled in coordination, as integer codes: 0 for non-coordinated, 1 for
 * coordinated.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 协同标记
 */
public enum CooperateFlagEnum {
    NO_COORDINATION(0, "非协同"),
    COORDINATION(1, "协同");

    private final Integer code;
    private final String name;

    CooperateFlagEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
