/*
 * Serializable holder of five strings and one flag, with Lombok-generated accessors and equality.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import lombok.Data;

@Data
public class TicketTypeConfig implements Serializable {
    private String boCode;
    private String boName;
    private String invoiceType;
    private String invoiceTypeName;
    /**
     * Defaults to false; Lombok names its getter isClearInvoiceType().
     */
    private boolean clearInvoiceType;
    private String remark;
}
