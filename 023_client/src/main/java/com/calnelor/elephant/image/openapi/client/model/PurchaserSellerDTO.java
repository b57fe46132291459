/*
 * Carries purchaser and seller details as string fields, six per side (name, tax number, address,
 * telephone, bank, bank number); Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.image.openapi.client.model;

import lombok.Data;

@Data
public class PurchaserSellerDTO {
  private String purchaserName;

  private String purchaserTaxNo;

  private String purchaserAddr;

  private String purchaserTel;

  private String purchaserBank;

  private String purchaserBankNo;

  private String sellerName;

  private String sellerTaxNo;

  private String sellerAddr;

  private String sellerTel;

  private String sellerBank;

  private String sellerBankNo;
}
