/*
 * Fixed outcomes of a task compensation run, each pairing a numeric code from 1 to 4 with a
 * descriptive name. No lookup by code is defined here.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.enums;

public enum TaskCompensateTypeEnum {
    SUCCESS(1,"任务补偿成功"),
    FAILED(2,"任务补偿失败"),
    FINISH(3,"任务完成，可删除"),
    ERROR(4,"任务异常，移入任务历史");

    private final Integer code;
    private final String name;

    TaskCompensateTypeEnum(Integer code, String name) {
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
