/*
 * Status fields for one ticket, keyed by ticketId; every status, including isRepeat, is a
 * free-form string.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class UpdateInvoiceInfo implements Serializable {
    private Long ticketId;

    private String commitStatus;

    private String reimbursementStatus;

    private String isRepeat;
}
