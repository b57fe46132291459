/*
 * Matching states of a settlement bill as integer codes: 0 waiting, 1 pre-matched, 2 pending
 * handling, 3 under review, 4 matched.
 */
package com.calnelor.bigproject.in.core.enums.bill;

/**
 * 结算单配单状态
 */
public enum ConfigurationStatusEnum {
    STAY_MATCHING(0, "待匹配"),
    PRE_MATCHING(1, "预匹配"),
    STAY_HANDLE(2, "待处理"),
    UNDER_REVIEW(3, "审核中"),
    ALREADY_MATCHING(4, "已匹配");

    private final Integer code;
    private final String name;

    ConfigurationStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }
}
