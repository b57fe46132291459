/*
 * Maps the open API review status codes "0" to "3" to constants with display names, and resolves a
 * code string back to its constant.
 */
package com.calnelor.elephant.basecommon.enums.openapi;

import java.util.stream.Stream;

/**
 * 复核状态  返回状态，0:作废，1:驳回，2:完成，3锁定
 */
public enum BillOpenapiStatusEnum {
    CANCELLED("0","作废"),
    RETURNED("1","驳回"),
    COMPLETED("2","审核完成"),
    LOCK("3","锁定");

    private String code;
    private String name;

    BillOpenapiStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first constant whose code equals the argument, so "3" gives LOCK; an unknown
     * code, null or a padded form such as "03" yields null.
     */
    public static BillOpenapiStatusEnum fromCode(String code) {
        return Stream.of(BillOpenapiStatusEnum.values())
                .filter(t -> t.code.equals(code))
                .findFirst().orElse(null);
    }
}
