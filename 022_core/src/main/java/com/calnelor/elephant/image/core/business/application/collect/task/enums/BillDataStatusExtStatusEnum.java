/*
 * Maps each bill data status code to a display name and an external code, with lookups in both
 * directions that return null when nothing matches. The codes 0 to 6 are unique, but the external
 * codes are not: 5 is shared by three constants.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.enums;

import java.util.stream.Stream;

public enum  BillDataStatusExtStatusEnum {
    TO_BE_SUBMIT(0, "待提交", 5),
    BEEN_SUBMITTED(1, "已完成", 2),
    PENDING_HANG(2, "暂挂起", 5),
    BENN_LOCKED(3, "已锁定", 0),
    BEEN_RETURNED(4, "已退回", 1),
    BEEN_CANCELLED(5, "已作废", 3),
    BEEN_SUBMIT(6, "已提交", 5),
    ;
    private Integer code;
    private String name;
    private Integer extCode; ;

    BillDataStatusExtStatusEnum(Integer code, String name, Integer extCode) {
        this.code = code;
        this.name = name;
        this.extCode = extCode;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getExtCode() {
        return extCode;
    }

    /**
     * Scans the constants in declaration order. A null or unknown code matches nothing and yields
     * null rather than throwing.
     */
    public static BillDataStatusExtStatusEnum fromCode(Integer code) {
        return Stream.of(BillDataStatusExtStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }

    /**
     * Returns the first match in declaration order, so fromExtCode(5) gives TO_BE_SUBMIT, never
     * PENDING_HANG or BEEN_SUBMIT.
     */
    public static BillDataStatusExtStatusEnum fromExtCode(Integer extCode) {
        return Stream.of(BillDataStatusExtStatusEnum.values()).filter(t -> t.extCode.equals(extCode)).findFirst().orElse(null);
    }
}
