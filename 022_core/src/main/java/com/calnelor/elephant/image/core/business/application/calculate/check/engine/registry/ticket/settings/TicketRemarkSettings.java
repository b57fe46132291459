/*
 * Holds two string lists, strong and weak, each starting empty rather than null, for ticket
 * remarks.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class TicketRemarkSettings {
    private List<String> strongList =new ArrayList<>();
    private List<String> weakList=new ArrayList<>();

}
