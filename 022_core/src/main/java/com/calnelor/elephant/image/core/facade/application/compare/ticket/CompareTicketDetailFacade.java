/*
 * Declares insert, select, delete and count operations on ticket detail records, each scoped by a
 * ticket code, with records passed as string-keyed maps.
 */
package com.calnelor.elephant.image.core.facade.application.compare.ticket;

import java.util.List;
import java.util.Map;

/**
 * 业务处理入口
 */
public interface CompareTicketDetailFacade {

    Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap);

    List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode);

    Integer deleteTicketDetail(List<Long> ticketIds, String ticketCode);

    Integer countTicketDetail(Long ticketId, String ticketCode);

}
