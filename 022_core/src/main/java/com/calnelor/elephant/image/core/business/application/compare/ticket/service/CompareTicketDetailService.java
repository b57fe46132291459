/*
 * Declares create, read, delete and count operations on ticket detail records, where the
 * ticketCode argument selects the detail entity and records are grouped by their ticket id.
 */
package com.calnelor.elephant.image.core.business.application.compare.ticket.service;

import java.util.List;
import java.util.Map;

/**
 * <p>Title: CompareTicketDetailService.java<／p>
 * <p>Description: 比对单据明细Service<／p>
 * <p>Package: com.calnelor.elephant.image.core.business.application.compare.ticket.service<／p>
 *
 */
public interface CompareTicketDetailService {

    Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap);



    List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode);

    Integer deleteTicketDetail(List<Long> ticketIds, String ticketCode);

    Integer countTicketDetail(Long ticketId, String ticketCode);
}
