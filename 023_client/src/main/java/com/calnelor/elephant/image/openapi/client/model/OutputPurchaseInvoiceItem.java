/*
 * Holds one line item of an invoice as plain string fields, with accessors, equals, hashCode and
 * toString generated by Lombok's @Data.
 */
package com.calnelor.elephant.image.openapi.client.model;

import lombok.Data;

/**
 * <p>发票详情实体类—子项</p>
 */
@Data
public class OutputPurchaseInvoiceItem {

  /**
   * Price, quantity, amounts and tax rate are all strings, so callers must parse them before doing
   * any arithmetic.
   */
  private String unitPrice;

  private String quantity;

  private String amountWithTax;

  private String amountWithoutTax;

  private String taxAmount;

  private String taxRate;

  /**
   * Start and end of the toll period are kept as strings, and no date format is enforced here.
   */
  private String tollStartDate;

  private String tollEndDate;

  private String deductions;

  private String itemCode;

  private String itemName;

  private String specifications;

  private String unit;

  private String goodsTaxNoVersion;

  private String goodsTaxNo;

  private String taxPre;

  private String taxPreCon;

  private String zeroTax;

}
