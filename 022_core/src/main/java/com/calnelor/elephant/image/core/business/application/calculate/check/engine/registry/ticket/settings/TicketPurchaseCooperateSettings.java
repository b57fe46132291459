/*
 * Holds one flag, false by default. Because the field name starts with "is", Lombok names its
 * accessors isNotCooperateInvoice and setNotCooperateInvoice.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class TicketPurchaseCooperateSettings {
    @Getter
    @Setter
    private boolean isNotCooperateInvoice = false;
}
