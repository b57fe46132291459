/*
 * Declares operations on compare tickets: finding one ticket as a field map by check task id,
 * storing a verification result, listing a tenant's base tickets for a bill code, creating a
 * ticket under a ticket code, and listing hooked tickets.
 */
package com.calnelor.elephant.image.core.business.application.compare.ticket.service;

import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.List;
import java.util.Map;

/**
 * <p>Title: CompareTicketService.java<／p>
 * <p>Description: 比对单据Service<／p>
 * <p>Package: com.calnelor.elephant.image.core.business.application.compare.ticket.service<／p>
 *
 */
public interface CompareTicketService {

    Map<String, Object> selectTicketByCheckTaskId(String checkTaskId);

    Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo);

    List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode);

    Long insertTicket(String ticketCode, Map<String, Object> entityMap);

    List<TicketEntity> selectHookedTicket();
}
