package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketQuota of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketQuota extends OriginalTicket {
    private BigDecimal totalAmount;

    /**
     * Hides the base static method, so the result is a TicketQuota rather than an OriginalTicket.
     */
    public static TicketQuota fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketQuota());
    }

    /**
     * Overrides so TicketQuota.class is passed, not OriginalTicket.class.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketQuota.class);
    }
}
