package com.calnelor.elephant.image.core.business.application.collect.ticket.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

/**
 * One entry of the tenant's ticket compare dictionary: for the ticket entity entityCode, checkType
 * says which check uses it, items are the field codes compared.
 */
@Data
public class TicketCompareConfig implements Serializable {
    private String entityCode;
    /**
     * Holds a TicketCompareCheckTypeEnum code, such as "2" for bill compares.
     */
    private String checkType;
    private List<String> items;
}
