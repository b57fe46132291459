package com.calnelor.elephant.image.core.business.infrastructure.domain.coop;

import lombok.Data;

/** Answer of the cooperation open API: code "1" is success, result the payload. */
@Data
public class CoopResponse<T> {
    private String code;
    private String message;
    private T result;

    /**
     * A null code gives false, not an exception.
     */
    public boolean isSuccess() {
        return "1".equals(code);
    }
}
