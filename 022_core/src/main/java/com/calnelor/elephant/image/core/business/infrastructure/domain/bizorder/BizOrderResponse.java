package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;

/** Answer of the business-order service: code "1" is success, result the payload. */
@Data
public class BizOrderResponse<T> {
    private String code;
    private String message;
    private T result;

    /**
     * A null code gives false here, not an exception.
     */
    public boolean isSuccess() {
        return "1".equals(code);
    }

    /**
     * This is the exact negation of isSuccess, so a null code also counts as failed.
     */
    public boolean isFailed() {
        return !isSuccess();
    }
}
