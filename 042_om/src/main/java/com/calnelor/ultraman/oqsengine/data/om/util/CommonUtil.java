/*
 * Wraps any value in a 200 response with the success message, matching the success branch of
 * QOmBoApiController.respond.
 */
package com.calnelor.ultraman.oqsengine.data.om.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;

import org.springframework.http.ResponseEntity;

/**
 * 通用返回
 */
public class CommonUtil {

    public static <T> ResponseEntity<Response<T>> buildSuccessResp(T result) {
        return ResponseEntity.ok(Response.ok("操作成功", result));
    }
}
