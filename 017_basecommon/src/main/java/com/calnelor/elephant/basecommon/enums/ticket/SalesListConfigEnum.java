/*
 * How a sales list is checked: 0 not checked, 1 raises a warning, 2 raises an exception.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

/**
 * 销货清单配置
 */
public enum SalesListConfigEnum {
    DISABLE(0, "不校验"),
    WARNING(1, "告警"),
    EXCEPTION(2, "异常");

    private Integer code;
    private String name;

    SalesListConfigEnum(Integer code, String name) {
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
