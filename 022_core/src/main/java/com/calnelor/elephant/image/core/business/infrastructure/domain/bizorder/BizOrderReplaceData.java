/*
 * Pairs a buyer tenant, by id and code, with an order number and its replacement.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;

@Data
public class BizOrderReplaceData {

  private Long buyerTenantId;

  private String buyerTenantCode;

  private String originalBizOrderNo;

  private String newBizOrderNo;
}
