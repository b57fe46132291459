/*
 * Single-constant dictionary of exception types. Its only entry pairs the code "inner_file_error"
 * with a Chinese label meaning internal file error.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 异常类型 (dictionary of the archives entity model)
 */
public enum ExceptionType {
    INNER_FILE_ERROR("inner_file_error", "内部文件异常");

    private final String code;
    private final String desc;

    ExceptionType(String code, String desc) {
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
