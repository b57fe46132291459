/*
 * Carries one order's risk-exception marking; Lombok supplies chainable setters returning this,
 * getters, and equals, hashCode and toString over all five fields.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class BizOrderMarkRiskRequest implements Serializable {

  private String bizOrderNo;

  private String exceptionType;

  private String exceptionRemark;

  private String exceptionSubmitUserName;

  /**
   * Held as a String, so no date format is enforced here.
   */
  private String exceptionTime;

}
