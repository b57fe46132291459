/*
 * Two status codes, 0 and 1, with display names; fromCode turns a stored code back into its
 * constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum PrepaymentStatusEnum {
    TO_BE_SUBMIT(0,"待提交"),
    BEEN_SUBMITTED(1,"已完成");

    private Integer code;

    private String name;

    PrepaymentStatusEnum(Integer code, String name) {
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
     * Any other code returns null here. That includes 2, which BillDataStatusEnum uses for
     * PENDING_HANG.
     */
    public static PrepaymentStatusEnum fromCode(Integer code){
        return Stream.of(PrepaymentStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
