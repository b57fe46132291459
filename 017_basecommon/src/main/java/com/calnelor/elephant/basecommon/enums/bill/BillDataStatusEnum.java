/*
 * Holds bill data statuses with codes 0 to 7 and display names, and fromCode turns a stored code
 * back into its constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BillDataStatusEnum {
    TO_BE_SUBMIT(0,"待提交"),
    BEEN_SUBMITTED(1,"已完成"),
    PENDING_HANG(2,"暂挂起"),
    BENN_LOCKED(3,"已锁定"),
    BEEN_RETURNED(4,"已退回"),
    BEEN_CANCELLED(5,"已作废"),
    BEEN_SUBMIT(6,"已提交"),
    TO_BE_AUTO_SUBMIT(7,"待自动提交");

    private Integer code;

    private String name;

    BillDataStatusEnum(Integer code, String name) {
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
     * The numbering differs from BillCheckStatusEnum: here 0 is TO_BE_SUBMIT, 1 is BEEN_SUBMITTED
     * and 6 is BEEN_SUBMIT. A code must therefore be read with the enum it was stored under.
     * Unknown codes return null.
     */
    public static BillDataStatusEnum fromCode(Integer code){
        return Stream.of(BillDataStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
