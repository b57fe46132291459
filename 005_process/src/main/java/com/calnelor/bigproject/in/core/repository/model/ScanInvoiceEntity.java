/*
 * Maps one scan_invoice row, identified by invoice number and code.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 扫描发票 (entity scan_invoice). */
@Data
public class ScanInvoiceEntity {
    private Long id;
    private String invoiceNo;
    private String invoiceCode;
}
