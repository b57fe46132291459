/*
 * Uniform response envelope: every factory goes through from, which sets code, message and result
 * on a new instance. ok uses code 1, failed uses 0 and SPECIAL uses 2, and the message-only
 * factories leave result null.
 */
package com.calnelor.elephant.basecommon.process.response;

import lombok.Data;

/**
 * 通用返回对象：code 1 成功，0 失败，2 特殊（例如数据不存在）
 *
 * @param <T> 返回结果类型
 */
@Data
public class CommonResponse<T> {

    public static final Integer OK = 1;

    public static final Integer Fail = 0;

    public static final Integer Special = 2;

    /**
     * 返回码
     */
    private Integer code;

    /**
     * 返回信息
     */
    private String message;

    /**
     * 返回结果
     */
    private T result;

    /**
     * Builds a fresh instance on each call, so responses never share state.
     */
    public static <T> CommonResponse<T> from(Integer code, String message, T result) {
        CommonResponse<T> response = new CommonResponse<>();
        response.setCode(code);
        response.setMessage(message);
        response.setResult(result);
        return response;
    }

    public static <T> CommonResponse<T> ok(String message, T result) {
        return from(OK, message, result);
    }

    public static <T> CommonResponse<T> ok(String message) {
        return from(OK, message, null);
    }

    /**
     * Result stays null, so callers read the message for the reason.
     */
    public static <T> CommonResponse<T> failed(String message) {
        return from(Fail, message, null);
    }

    public static <T> CommonResponse<T> SPECIAL(String message) {
        return from(Special, message, null);
    }
}
