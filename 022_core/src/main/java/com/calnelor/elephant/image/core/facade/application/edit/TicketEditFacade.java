/*
 * Declares modifyFlag, which takes a ticket's initial value as a string and the ticket as JSON and
 * returns a map.
 */
package com.calnelor.elephant.image.core.facade.application.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface TicketEditFacade {
    Map<String, Object> modifyFlag(String ticketInitialValue, JSONObject ticket);
}
