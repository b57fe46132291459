/*
 * Serializable holder of one flag and a list of strings, with Lombok-generated accessors.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class TicketCoverConfig implements Serializable {
    private boolean personCover;
    /**
     * Has no initializer, so it stays null until set.
     */
    private List<String> coverBillStatus;
}
