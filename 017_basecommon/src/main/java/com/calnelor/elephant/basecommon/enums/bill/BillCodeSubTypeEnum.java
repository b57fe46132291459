/*
 * Maps the sub-type codes 1 and 2 to bill-type names; fromCode finds a code's constant by scanning
 * values().
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BillCodeSubTypeEnum {

    TO_BE_SUBMIT(1,"差旅报销单"),
    PENDING_HANG(2,"其他费报单据"),
    ;

    private Integer code;

    private String name;

    private BillCodeSubTypeEnum(Integer code, String name) {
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
     * No constant has code 0, so fromCode(0) returns null like any other unknown code.
     */
    public static BillCodeSubTypeEnum fromCode(Integer code){
        return Stream.of(BillCodeSubTypeEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
