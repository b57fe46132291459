/*
 * Spring service that implements TicketDetailFacade by handing each call, with its arguments
 * unchanged, to TicketDetailService and returning that service's result directly. It adds no
 * checks or conversions of its own, so null, empty or failing input is handled entirely by the
 * service.
 */
package com.calnelor.elephant.image.core.facade.application.collect.ticket;

import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class TicketDetailFacadeImpl implements TicketDetailFacade {

    /**
     * Supplied through the constructor that Lombok generates; being final, it is set once and then
     * shared by every call on this bean, which Spring creates as a singleton by default.
     */
    final private TicketDetailService ticketDetailService;

    @Override
    public Integer saveLabels(String ticketDetailCode, List<Long> ids, List<Long> labelIds) {
        return ticketDetailService.saveLabels(ticketDetailCode, ids, labelIds);
    }

    @Override
    public void saveSystemLabelHistory(Long userId, List<Long> labelIds) {
        ticketDetailService.saveSystemLabelHistory(userId, labelIds);
    }

    @Override
    public Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap) {
        return ticketDetailService.insertTicketDetail(ticketCode, entityMap);
    }

    @Override
    public List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode) {
        return ticketDetailService.selectTicketDetail(ticketId, ticketCode);
    }

    @Override
    public List<Map<String, Object>> selectTicketDetailByTicketIds(List<Long> ticketIds, String ticketCode) {
        return ticketDetailService.selectTicketDetailByTicketIds(ticketIds, ticketCode);
    }

    @Override
    public Integer deleteTicketDetail(List<Long> ticketDetailIds, String ticketCode) {
        return ticketDetailService.deleteTicketDetail(ticketDetailIds, ticketCode);
    }

    @Override
    public Integer countTicketDetail(Long ticketId, String ticketCode) {
        return ticketDetailService.countTicketDetail(ticketId, ticketCode);
    }

    @Override
    public Map<String, Object> selectOne(Long ticketDetailId, String ticketCode) {
        return ticketDetailService.selectOne(ticketDetailId, ticketCode);
    }
}
