/*
 * Business statuses of a bill, coded 1 to 3: waiting for check, waiting for return and finished,
 * each with its Chinese label.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 单据业务状态 (business_status)
 */
public enum BusinessStatusEnum {
    WAIT_CHECK(1, "待校验"),
    WAIT_BACK(2, "待退回"),
    FINISH(3, "完成");

    private final Integer code;
    private final String name;

    BusinessStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
