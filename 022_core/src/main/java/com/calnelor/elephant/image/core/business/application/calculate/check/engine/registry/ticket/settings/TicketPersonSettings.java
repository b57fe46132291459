/*
 * Holds a single flag, false by default, for disabling person tickets.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import lombok.Data;

@Data
public class TicketPersonSettings {
    private boolean isDisablePersonTicket = false;

}
