package com.calnelor.elephant.wilmar.image.core.common;

import lombok.Data;

/**
 * Answer of an open-API call: code as text, message and result.
 */
@Data
public class OpenApiResponse<T> {
    /**
     * The code is text, so compare it with equals, never as a number.
     */
    private String code;
    private String message;
    private T result;
}
