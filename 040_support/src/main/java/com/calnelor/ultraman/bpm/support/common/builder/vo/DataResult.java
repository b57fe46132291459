package com.calnelor.ultraman.bpm.support.common.builder.vo;

import lombok.Data;

/**
 * Uniform response body: code, message and data.
 */
@Data
public class DataResult<T> {
    private Integer code;
    private String message;
    private T data;
}
