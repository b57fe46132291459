package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketBus of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketBus extends OriginalTicket {
    private BigDecimal totalAmount;

    /**
     * Hides the base static method, so the result is a TicketBus rather than an OriginalTicket.
     */
    public static TicketBus fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketBus());
    }

    /**
     * Overrides so TicketBus.class is passed, not OriginalTicket.class.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketBus.class);
    }
}
