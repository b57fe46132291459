package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketMachine of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketMachine extends OriginalTicket {

    /**
     * Adds no fields. This method and toOQSMap exist so that results and mapping use
     * TicketMachine, not OriginalTicket.
     */
    public static TicketMachine fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketMachine());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketMachine.class);
    }
}
