/*
 * Submission state of a ticket: 0 not submitted, 1 submitted, 2 returned.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 提交状态
 */
public enum CommitStatusEnum {
    NO(0, "未提交"),
    YES(1, "已提交"),
    RETURN(2, "已退回");

    private Integer code;
    private String name;

    CommitStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static CommitStatusEnum fromCode(Integer code) {
        // Matches by Integer value, so 2 gives RETURN; any unmatched or null code gives null.
        return Stream.of(CommitStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
