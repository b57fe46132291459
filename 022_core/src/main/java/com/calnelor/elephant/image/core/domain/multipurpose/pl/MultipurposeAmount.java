/*
 * Lombok-built holder of a tenant's ticket and invoice identity that derives a lock key from it.
 */
package com.calnelor.elephant.image.core.domain.multipurpose.pl;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MultipurposeAmount {

    private Long tenantId;
    private String ticketCode;
    private String invoiceCode;
    private String invoiceNo;

    public String getLockKey(){
        // The key uses tenant, invoice number and invoice code, but not ticketCode; tenant 5,
        // number "A1", code "C2" gives "imagev2:checkInsertTicketRepeat:5:A1:C2".
        return String.format("%s:%s:%s:%s", "imagev2:checkInsertTicketRepeat", tenantId, invoiceNo, invoiceCode);
    }

}
