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
public class TicketBus {
    private BigDecimal totalAmount;
    private String materialStatus;
    private String files;

    public static TicketBus fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new TicketBus());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketBus.class);
    }
}
