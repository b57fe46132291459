/*
 * Lombok data holder with a single checkPartRed flag, which defaults to false.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import lombok.Data;

@Data
public class TicketStatusSettings {
    private boolean checkPartRed = false;
}
