/*
 * Tracks calculation state with the codes 0, 1 and 99; fromCode maps a stored code back to its
 * constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum  CalculateStatusEnum {

    /** 默认 */
    DEFAULT(0,"默认"),

    /** 计算完成 */
    CALCULATE_COMPLETE(1,"已完成"),

    /** 计算中 */
    CALCULATING(99, "计算中"),
    ;

    private Integer code;

    private String name;

    CalculateStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Codes 2 to 98 have no constant and return null, as does a null argument. CALCULATING uses
     * 99, outside the 0 to 1 range of the other two constants.
     */
    public static CalculateStatusEnum fromCode(Integer code){
        return Stream.of(CalculateStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
