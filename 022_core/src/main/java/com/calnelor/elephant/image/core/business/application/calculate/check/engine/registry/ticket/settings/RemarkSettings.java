/*
 * Holds a strong and a weak list of strings, both empty by default, with Lombok equality and text
 * form over both lists.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class RemarkSettings {
    @Getter
    private List<String> strongList = new ArrayList<>();
    @Getter
    private List<String> weakList = new ArrayList<>();

    /**
     * Keeps the given reference itself, so a null argument replaces the empty default.
     */
    public void setStrongList(List<String> strongList) {
        this.strongList = strongList;
    }

    public void setWeakList(List<String> weakList) {
        this.weakList = weakList;
    }
}
