/*
 * Holds a list of ticket codes, empty by default; the setter keeps the passed reference, so null
 * can replace it.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class RemarkWhitelistSettings {
    @Getter
    private List<String> ticketCodes = new ArrayList<>();

    public void setTicketCodes(List<String> ticketCodes) {
        this.ticketCodes = ticketCodes;
    }
}
