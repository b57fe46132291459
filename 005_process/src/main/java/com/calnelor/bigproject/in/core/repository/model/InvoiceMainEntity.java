/*
 * Maps one invoice_main row, with salesbillNo tying an invoice to its bill. Flags and states are
 * Integer, so an unset one reads null. OpenapiJobsTest expects imageToExist to become 0 after an
 * image is deleted.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 进项发票 (entity invoice_main). */
@Data
public class InvoiceMainEntity {
    private Long id;
    private String invoiceNo;
    private String invoiceCode;
    private String salesbillNo;
    private String billCode;
    private String imageId;
    private Integer imageToExist;
    private Integer status;
    private Integer systemSource;
    private Integer identifyStatus;
    private Integer invoiceAllocationStatus;
    private Integer preOrderExist;
    private String sellerTaxNo;
    private String purchaserTaxNo;
}
