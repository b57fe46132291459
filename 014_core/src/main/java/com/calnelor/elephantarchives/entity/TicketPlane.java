package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketPlane of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketPlane extends OriginalTicket {
    /**
     * Named total here, whereas the bus, quota, taxi and toll tickets use totalAmount.
     */
    private BigDecimal total;

    /**
     * Hides the base static method, so the result is a TicketPlane.
     */
    public static TicketPlane fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketPlane());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketPlane.class);
    }
}
