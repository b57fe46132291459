/*
 * Lists pairs of a system origin with the ticket codes it applies to. Both lists are final with no
 * setter, so their contents change only through the lists the getters return.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SystemOrigSettings {
    @Getter
    private final List<SystemOrigSetting> systemOrigChecks = new ArrayList<>();

    @EqualsAndHashCode
    @ToString
    public static class SystemOrigSetting {
        @Getter
        private final List<String> ticketCodes = new ArrayList<>();
        @Getter @Setter
        private String systemOrig;
    }
}
