package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketTrain of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketTrain extends OriginalTicket {
    /**
     * A String, unlike the BigDecimal totals of the other tickets, so it needs parsing before
     * arithmetic.
     */
    private String price;

    public static TicketTrain fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketTrain());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketTrain.class);
    }
}
