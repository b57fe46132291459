/*
 * Extends OriginalTicket with an id, an invoice code and a business type, and keeps the same map
 * conversion.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity ticketInvoice of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TicketInvoice extends OriginalTicket {
    /**
     * OriginalTicket has no id or businessType field. Its inherited chained setters return
     * OriginalTicket, so when chaining, set these subclass fields first.
     */
    private Long id;
    private String invoiceCode;
    private String businessType;

    public static TicketInvoice fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TicketInvoice());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketInvoice.class);
    }
}
