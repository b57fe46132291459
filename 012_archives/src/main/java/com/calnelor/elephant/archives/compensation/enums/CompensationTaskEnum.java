/*
 * Compensation task kinds, each holding a string code and a description. getValue returns the
 * code, which is the string a request uses to name its task.
 */
package com.calnelor.elephant.archives.compensation.enums;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;

/**
 * 任务枚举
 *
 */
public enum CompensationTaskEnum implements IEnumValue<String> {

    SIGNATURE("signature", "签名转储补偿"),

    ;
    private final String task;

    private final String desc;

    CompensationTaskEnum(String task, String desc) {
        this.task = task;
        this.desc = desc;
    }

    @Override
    public String getValue() {
        return task;
    }
}
