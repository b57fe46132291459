/*
 * Holds the fields the Ticket* entities inherit, with the same Lombok bean and OQSMaps map
 * conversion.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity originalTicket of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class OriginalTicket {
    private BigDecimal amountWithTax;
    private String invoiceNo;
    private String sortingStatus;
    private String accountDataTypeNo;
    private String borrowSituation;
    private String borrowStatus;
    private String companyCode;
    private String custodyFormType;
    private String materialStatus;
    private String sensitiveFlag;
    private String sensitiveSituation;
    private String type;
    private String materialSituation;

    /**
     * This method is static, so each subclass declares its own fromOQSMap that hides this one and
     * returns the subclass type.
     */
    public static OriginalTicket fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new OriginalTicket());
    }

    /**
     * Passes the literal OriginalTicket.class, not getClass(), so the ticket subclasses override
     * toOQSMap to pass their own class. Because the call is virtual, an OriginalTicket reference
     * to a subclass still uses the subclass override.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, OriginalTicket.class);
    }
}
