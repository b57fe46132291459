/*
 * Declares the ticket-detail operations offered to callers: saving labels, recording system label
 * history, and inserting, selecting, counting and deleting detail rows passed as string-keyed
 * maps, with every row operation scoped by a ticket code.
 */
package com.calnelor.elephant.image.core.facade.application.collect.ticket;

import java.util.List;
import java.util.Map;

public interface TicketDetailFacade {

    Integer saveLabels(String ticketDetailCode, List<Long> ids, List<Long> labelIds);

    void saveSystemLabelHistory(Long userId, List<Long> ids);

    Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap);

    List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode);

    List<Map<String, Object>> selectTicketDetailByTicketIds(List<Long> ticketIds, String ticketCode);

    Integer deleteTicketDetail(List<Long> ticketDetailIds, String ticketCode);

    Integer countTicketDetail(Long ticketId, String ticketCode);

    Map<String, Object> selectOne(Long ticketDetailId, String ticketCode);
}
