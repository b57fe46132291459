/*
 * Holds a list of check rules, empty by default. Each rule carries an expression string, a display
 * text and a default message, all with Lombok accessors and equality.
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
public class UploadSettings {
    @Getter
    @Setter
    private List<CheckRuleItem> rules = new ArrayList<>();

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class CheckRuleItem {
        private String expression;
        private String displayText;
        private String defaultMessage;
    }
}
