/*
 * Response envelope whose code comes from QErrorCode, built through the ok and fail factories.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import com.calnelor.ultraman.oqsengine.data.om.enums.QErrorCode;

import lombok.Data;

/**
 * 运维接口的返回
 */
@Data
public class QDataResponse<T> {
    private String code;
    private String message;
    private T result;

    /**
     * Success sets code and result and leaves message null.
     */
    public static <T> QDataResponse<T> ok(T result) {
        QDataResponse<T> response = new QDataResponse<>();
        response.setCode(QErrorCode.SUCCESS.getCode());
        response.setResult(result);
        return response;
    }

    /**
     * Failure sets code and message and leaves result null.
     */
    public static <T> QDataResponse<T> fail(String message) {
        QDataResponse<T> response = new QDataResponse<>();
        response.setCode(QErrorCode.FAIL.getCode());
        response.setMessage(message);
        return response;
    }
}
