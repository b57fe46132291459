package com.calnelor.elephant.image.core.business.infrastructure.domain.purchase;

import lombok.Data;

/** Answer of the purchase service's invoice query: code "1" is success, result the invoice found. */
@Data
public class InvoiceResponse {
    private String code;
    private String message;
    /**
     * There is no isSuccess here, so check code before reading result.
     */
    private InvoiceMainDTO result;
}
