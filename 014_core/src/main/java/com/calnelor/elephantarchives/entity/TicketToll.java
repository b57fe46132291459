package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketToll of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketToll extends OriginalTicket {
    private BigDecimal totalAmount;

    /**
     * Hides the base static method, so the result is a TicketToll rather than an OriginalTicket.
     */
    public static TicketToll fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketToll());
    }

    /**
     * Overrides so TicketToll.class is passed, not OriginalTicket.class.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketToll.class);
    }
}
