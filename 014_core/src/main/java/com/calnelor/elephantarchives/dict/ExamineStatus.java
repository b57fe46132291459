/*
 * Lists the three examine statuses, from unchecked through checking to checked, each pairing a
 * lowercase stored code with its display text. Callers match codes through getCode().
 */
package com.calnelor.elephantarchives.dict;

/**
 * 审核状态 (dictionary of the archives entity model)
 */
public enum ExamineStatus {
    UN_CHECK("un_check", "未审核"),
    CHECKING("checking", "审核中"),
    CHECKED("checked", "已审核");

    private final String code;
    private final String desc;

    ExamineStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
