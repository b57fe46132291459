package com.calnelor.elephant.image.core.business.infrastructure.domain;

import java.util.List;
import lombok.Data;

/** Invoices of one source to remove, by id. */
@Data
public class UltramanSpecialInvoiceBatchIdRequest {
    /**
     * source scopes the removal: the ids name invoices within this source.
     */
    private String source;
    private List<String> ids;
}
