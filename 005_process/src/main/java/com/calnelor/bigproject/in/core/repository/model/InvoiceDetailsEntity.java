/*
 * Maps one invoice_details row, identified by invoice number and code.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 发票明细 (entity invoice_details). */
@Data
public class InvoiceDetailsEntity {
    private Long id;
    private String invoiceNo;
    private String invoiceCode;
}
