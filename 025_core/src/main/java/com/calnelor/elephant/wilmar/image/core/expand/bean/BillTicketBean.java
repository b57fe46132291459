/*
 * Carries a base bill as a property map together with its ticket maps and image ids, plus three
 * flags and a message.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BillTicketBean {
    private Map<String, Object> baseBillDTO;
    private List<Map<String, Object>> ticketList;
    private List<Long> imageIdList;
    private boolean continueFlag;
    private boolean showTicket;
    private boolean clearFlag;
    private String message;
}
