/*
 * Spring service that forwards the initial-value string and the ticket JSON to
 * TicketCompareService.modifyFlag and returns the resulting map unchanged.
 */
package com.calnelor.elephant.image.core.facade.application.edit;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.edit.compare.service.TicketCompareService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TicketEditFacadeImpl implements TicketEditFacade {

    /**
     * Final and assigned only in the explicit constructor, which Spring uses for injection because
     * it is the only constructor.
     */
    final
    TicketCompareService ticketCompareService;

    @Override
    public Map<String, Object> modifyFlag(String ticketInitialValue, JSONObject ticket) {
        return ticketCompareService.modifyFlag(ticketInitialValue,ticket);
    }

    public TicketEditFacadeImpl(TicketCompareService ticketCompareService) {
        this.ticketCompareService = ticketCompareService;
    }
}
