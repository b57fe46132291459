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
public class TicketInvoice {
    private Long id;
    private String custodyFormType;
    private String invoiceNo;
    private String invoiceCode;
    private String businessType;
    private String sortingStatus;

    public static TicketInvoice fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new TicketInvoice());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TicketInvoice.class);
    }
}
