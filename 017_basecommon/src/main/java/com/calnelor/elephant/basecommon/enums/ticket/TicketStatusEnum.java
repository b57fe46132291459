/*
 * Enumerates ticket states from submitted (0) through approved, rejected and cancelled to posted
 * (4), each with an integer code and a label.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 门票状态
 * 
 *
 */
public enum TicketStatusEnum {
    /**
     * 门票状态
     */
    BEEN_SUBMITTED(0, "已提交"),
    VERIFY_PASS(1, "审批通过"),
    VERIFY_BACK(2, "审批驳回"),
    BEEN_CANCELLED(3, "已作废"),
    BEEN_FINISHED(4, "已入账"),
    ;
    
    private Integer code;
    private String name;
    
    private TicketStatusEnum(Integer code, String name) {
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
     * Compares with Integer.equals, so lookup is by value: fromCode(3) gives BEEN_CANCELLED, while
     * null or an unknown code such as 5 gives null.
     */
    public static TicketStatusEnum fromCode(Integer code) {
        return Stream.of(TicketStatusEnum.values())
                .filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
