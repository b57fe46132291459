/*
 * Lists check statuses as integer codes 0 to 6 with display names; fromCode maps a stored code
 * back to its constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BillCheckStatusEnum {
    DEFAULT(0,"默认"),
    TO_BE_SUBMIT(1,"待提交"),
    PENDING_HANG(2,"暂挂起"),
    BENN_LOCKED(3,"已锁定"),
    BEEN_RETURNED(4,"已退回"),
    BEEN_CANCELLED(5,"已作废"),
    BEEN_SUBMITTED(6,"已完成");

    private Integer code;

    private String name;

    BillCheckStatusEnum(Integer code, String name) {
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
     * Returns null for any code outside 0 to 6, and for null, because the Integer equals
     * comparison never matches in those cases.
     */
    public static BillCheckStatusEnum fromCode(Integer code){
        return Stream.of(BillCheckStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
