package com.calnelor.elephant.image.core.facade.dto.commit;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One invoice that may not be submitted, with its type name and the reason.
 */
@Data
@AllArgsConstructor
public class TicketCommitFailDto {
    /**
     * The all-args constructor takes these three in this order, type name first. All three are
     * strings, so reordering the fields silently swaps the arguments of every caller.
     */
    private String invoiceTypeName;
    private String invoiceNo;
    private String failMessage;
}
