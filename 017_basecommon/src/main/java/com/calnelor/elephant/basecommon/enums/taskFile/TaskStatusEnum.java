/*
 * Lists a task's four recognition states, each pairing an integer code with a display name, and
 * maps a code back to its state.
 */
package com.calnelor.elephant.basecommon.enums.taskFile;

import java.util.stream.Stream;

/**
 * 任务状态
 *
 */
public enum TaskStatusEnum {

    NOT_REC(0, "未识别"),
    IN_REC(1, "正在识别"),
    FINISH_REC(2, "识别完成"),
    FAILED_REC(3, "识别失败");

    TaskStatusEnum(Integer code, String name){
        this.code = code;
        this.name = name;
    }

    private Integer code;

    private String name;

    public Integer getCode(){
        return code;
    }

    public String getName(){
        return name;
    }

    /**
     * Returns null for a null or unknown code, since no constant's code equals either.
     */
    public static TaskStatusEnum fromCode(Integer code) {
        return Stream.of(TaskStatusEnum.values())
                .filter((TaskStatusEnum t) -> t.code.equals(code))
                .findFirst()
                .orElse(null);
    }
}
