/*
 * Lists BPM task and event kinds, each with a one-character code and a label, and finds a kind
 * from either its code or its constant name. Both lookups ignore case and return null for blank or
 * unmatched input.
 */
package com.calnelor.ultraman.bpm.support.enums;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 *  BPM 任务类型枚举
 **/
public enum BpmTaskType {

    USER_TASK("0","USER TASK"),
    EXTERNAL_TASK("1","EXTERNAL TASK"),
    MICRO_FLOW_TASK("2","MICRO FLOW"),
    MODULE_TASK("3","MODULE TASK"),
    RULE_TASK("4","RULE_TASK"),
    FUNCTION_TASK("5","FUNCTION TASK"),
    JSON_PARSE_TASK("6","JSON PARSE TASK"),
    START_EVENT("9","START EVENT"),
    EXCEPTION_EVENT("E","END OR EXCEPTION EVENT")

    ,
    ;

    private String code;
    private String msg;

    BpmTaskType(String code, String msg){
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Compares against each constant's current code, so "e" finds EXCEPTION_EVENT, while "7" or
     * "8" match nothing and give null.
     */
    public static BpmTaskType codeToEnum(String code){
        if (StringUtils.isNotBlank(code)) {
            return Arrays.stream(BpmTaskType.values()).filter(bpmTaskType -> bpmTaskType.getCode().equalsIgnoreCase(code))
                    .findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Matches the constant name, not the label, so "micro_flow_task" finds MICRO_FLOW_TASK but
     * "MICRO FLOW" gives null.
     */
    public static BpmTaskType nameToEnum(String name){
        if (StringUtils.isNotBlank(name)) {
            return Arrays.stream(BpmTaskType.values()).filter(bpmTaskType -> bpmTaskType.name().equalsIgnoreCase(name))
                    .findFirst().orElse(null);
        }
        return null;
    }

}
