/*
 * Lombok value object, created through its builder, holding tenant, entity, invoice and bill codes
 * plus before and after invoice numbers.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service.domain;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConsecutiveQuery {

    private String entityCode;

    private Long tenantId;

    private String invoiceCode;

    private String beforeInvoiceNo;

    private String afterInvoiceNo;

    private String billCode;
}
