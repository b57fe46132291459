/*
 * Result holder that pairs a bill and its tickets, kept as loosely typed maps, with image ids, a
 * message and three primitive flags that default to false.
 */
package com.calnelor.elephant.image.client.model;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class BillTicketBean {
    private boolean continueFlag;
    private String message;
    private Map<String, Object> baseBillDTO;
    private List<Map<String, Object>> ticketList;
    private List<Long> imageIdList;
    private boolean showTicket;
    private boolean clearFlag;
}
