/*
 * Declares operations on ticket details and their labels. It saves labels onto tickets and records
 * system label history, inserts a detail given as a field map, and queries details by one ticket
 * or many with a caller-given ordering. It also counts details for a tenant, deletes details by
 * ticket ids, and fetches a single detail by id.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service;

import java.util.List;
import java.util.Map;

public interface TicketDetailService {

    Integer saveLabels(String entityCode, List<Long> ticketIds, List<Long> labelIds);

    void saveSystemLabelHistory(Long ticketId, List<Long> labelIds);

    Long insertTicketDetail(String entityCode, Map<String, Object> ticketDetail);

    List<Map<String, Object>> selectTicketDetail(Long ticketId, String orderBy);

    List<Map<String, Object>> selectTicketDetailByTicketIds(List<Long> ticketIds, String orderBy);

    Integer deleteTicketDetail(List<Long> ticketIds, String entityCode);

    Integer countTicketDetail(Long tenantId, String entityCode);

    Map<String, Object> selectOne(Long detailId, String entityCode);
}
