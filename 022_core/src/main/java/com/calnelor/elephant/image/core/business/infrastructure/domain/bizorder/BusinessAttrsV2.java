/*
 * Holds receiver email, phone and a usage status as text, with Lombok accessors.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;

@Data
public class BusinessAttrsV2  {

  private String receiverEmail;

  private String receiverTel;

  private String usingStatus;
}
