package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import lombok.Data;

/** Answer of the file platform: code "1" is success, result the payload. */
@Data
public class TowerResponse<T> {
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
