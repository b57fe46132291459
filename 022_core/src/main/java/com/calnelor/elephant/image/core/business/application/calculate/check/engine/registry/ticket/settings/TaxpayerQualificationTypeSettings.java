/*
 * Lists pairs of a taxpayer qualification type with the ticket codes it applies to, all starting
 * empty. The final lists have no setters, so they change only through the lists the getters
 * return.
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
public class TaxpayerQualificationTypeSettings {
    @Getter
    private final List<TaxpayerQualificationTypeSetting> taxpayerQualificationTypeChecks = new ArrayList<>();

    @EqualsAndHashCode
    @ToString
    public static class TaxpayerQualificationTypeSetting{
        @Getter
        private final List<String> ticketCodes = new ArrayList<>();
        @Getter @Setter
        private String taxpayerQualificationType;
    }
}
