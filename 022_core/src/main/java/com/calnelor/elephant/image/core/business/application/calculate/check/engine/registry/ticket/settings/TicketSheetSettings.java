/*
 * Holds one flag, ignoreValidDeduct, false by default, with Lombok accessors and equality.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class TicketSheetSettings {
    @Getter
    @Setter
    private boolean ignoreValidDeduct = false;
}
