/*
 * Outcome of an audit update: success and failure counts, boxed so unset ones read null, plus the
 * failed images.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class UpdateAuditTicketResponse implements Serializable {
    private Integer successNum;
    private Integer failedNum;
    private List<TicketImage> failedList;
}
