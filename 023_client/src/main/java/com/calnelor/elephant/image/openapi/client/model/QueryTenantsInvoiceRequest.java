/*
 * Serializable request naming a tenant code, invoice number and invoice code; each field starts
 * null until set.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class QueryTenantsInvoiceRequest implements Serializable {
  private String tenantCode;

  /**
   * 发票号
   */
  private String invoiceNo;

  /**
   * 发票代码
   */
  private String invoiceCode;
}
