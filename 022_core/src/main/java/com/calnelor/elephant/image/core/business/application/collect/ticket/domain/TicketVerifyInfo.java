/*
 * Serializable holder of a numeric id, four strings and an open-ended map, with Lombok accessors.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;

@Data
public class TicketVerifyInfo implements Serializable {
    /**
     * Boxed Long, so it can be null when unset.
     */
    private Long ticketId;
    private String ticketCode;
    private String checkStatus;
    private String checkRemark;
    private String checkSolution;
    /**
     * Java serialization of this object fails if any map value is not Serializable.
     */
    private Map<String, Object> data;
}
