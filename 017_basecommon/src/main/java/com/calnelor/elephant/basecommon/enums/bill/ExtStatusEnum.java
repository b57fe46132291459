/*
 * Lists external status codes 0 to 6, plus 98 and 99, with display names; fromCode finds a code's
 * constant by scanning values() in declaration order.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum ExtStatusEnum {

    BEEN_SUBMITTED(0,"已锁定"),
    VERIFY_BACK(1,"驳回"),
    VERIFY_PASS(2,"审核完成"),
    BEEN_CANCELLED(3,"已作废"),
    PASS_BACK(4,"审核退回"),
    UN_HOOK(5,"未挂接"),
    BEEN_COMMIT(6,"已提交"),
    BACK_SUCCESS(98,"撤销成功"),
    DELETE_SUCCESS(99,"删除成功");

    private Integer code;

    private String name;

    ExtStatusEnum(Integer code, String name) {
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
     * Any code from 7 to 97, any code above 99, and null all yield null. Because every code is
     * distinct, the first match is the only match.
     */
    public static ExtStatusEnum fromCode(Integer code){
        return Stream.of(ExtStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
