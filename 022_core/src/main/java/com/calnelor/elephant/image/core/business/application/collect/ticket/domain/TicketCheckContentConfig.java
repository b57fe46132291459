/*
 * Serializable holder of five string settings and two flags; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import lombok.Data;

@Data
public class TicketCheckContentConfig implements Serializable {
    private String itemCode;
    private String itemValue;
    /**
     * Primitive boolean, so it defaults to false and its getter is isCheckVerify().
     */
    private boolean checkVerify;
    private String verifyFields;
    private String verifyRemark;
    private String verifyExpression;
    private boolean checkSign;
}
