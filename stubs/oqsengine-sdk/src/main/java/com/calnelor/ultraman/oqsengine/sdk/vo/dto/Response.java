/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.Data;

/** code "1" is success, "-1" failure. */
@Data
public class Response<T> {
    private String code;
    private String message;
    private T result;

    public static <T> Response<T> Error(String message) {
        Response<T> response = new Response<>();
        response.setCode("-1");
        response.setMessage(message);
        return response;
    }

    public static <T> Response<T> ok(String message, T result) {
        Response<T> response = new Response<>();
        response.setCode("1");
        response.setMessage(message);
        response.setResult(result);
        return response;
    }
}
