/*
 * Implements the ticket detail operations by forwarding every call, with its arguments unchanged,
 * to the injected TicketDetailService and returning the service's result as it is. The class adds
 * no validation, caching or state of its own.
 */
package com.calnelor.elephant.image.core.facade.application.compare.ticket;

import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CompareTicketDetailFacadeImpl implements CompareTicketDetailFacade {

    private static final Logger log = LoggerFactory.getLogger(CompareTicketDetailFacadeImpl.class);

    private final TicketDetailService ticketDetailtService;

    @Override
    public Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap) {
        return ticketDetailtService.insertTicketDetail(ticketCode, entityMap);
    }

    @Override
    public List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode) {
        return ticketDetailtService.selectTicketDetail(ticketId, ticketCode);
    }

    @Override
    public Integer deleteTicketDetail(List<Long> ticketIds, String ticketCode) {
        // Deletes a whole list of ticket ids in one call. The returned count comes from the
        // service, so the result for an empty or null list depends on it.
        return ticketDetailtService.deleteTicketDetail(ticketIds, ticketCode);
    }

    @Override
    public Integer countTicketDetail(Long ticketId, String ticketCode) {
        return ticketDetailtService.countTicketDetail(ticketId, ticketCode);
    }

    /**
     * This is the only constructor, so Spring injects the service here when it builds the bean.
     */
    public CompareTicketDetailFacadeImpl(TicketDetailService ticketDetailtService) {
        this.ticketDetailtService = ticketDetailtService;
    }

}
