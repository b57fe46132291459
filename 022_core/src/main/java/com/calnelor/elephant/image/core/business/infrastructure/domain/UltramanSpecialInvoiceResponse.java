package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.Data;

/** Answer of the special-invoice store: code "1" is success, result the payload. */
@Data
public class UltramanSpecialInvoiceResponse<T> {
    private String code;
    private String message;
    /**
     * A generic payload: a fastjson reader needs the full type, such as a TypeReference, to fill
     * T.
     */
    private T result;
}
