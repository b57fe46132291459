/*
 * Kinds of image operation log entry with integer codes; only send-back, code 1, exists.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 影像操作日志类型
 */
public enum LogOperateTypeEnum {
    BACK(1, "退回");

    private Integer code;
    private String name;

    LogOperateTypeEnum(Integer code, String name) {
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
