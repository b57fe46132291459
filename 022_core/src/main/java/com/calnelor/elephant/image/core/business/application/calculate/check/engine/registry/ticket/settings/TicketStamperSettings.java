/*
 * Holds the invoice type codes that TicketStamperCheck inspects; Lombok @Data generates the
 * accessors.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import com.calnelor.imagesaas.dict.InvoiceType;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

@Data
public class TicketStamperSettings {

    /**
     * Arrays.asList gives a fixed-size list, so replace it through setInvoiceTypes.
     */
    private List<String> invoiceTypes = Arrays.asList(
            InvoiceType.S.getCode(),
            InvoiceType.C.getCode(),
            InvoiceType.CJ.getCode(),
            InvoiceType.CZ.getCode(),
            InvoiceType.SZ.getCode()
    );
}
