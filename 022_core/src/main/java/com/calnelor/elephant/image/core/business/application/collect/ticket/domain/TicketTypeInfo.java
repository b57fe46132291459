/*
 * Pairs a page code string with a list of TicketTypeConfig entries.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class TicketTypeInfo implements Serializable {
    private String pageCode;
    /**
     * Null until set; equals compares the list contents.
     */
    private List<TicketTypeConfig> ticketType;
}
