/*
 * Ticket detail rows are addressed through an IEntityClass, obtained from entityDetailClass for a
 * ticket code and then passed to every insert, select, count and delete call.
 */
package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.Map;

public interface TicketDetailService {

    IEntityClass entityDetailClass(String ticketCode);

    Long insertTicketDetail(IEntityClass clazz, Map<String,Object> object);

    List<Map<String, Object>> selectTicketDetail(IEntityClass clazz, Long ticketId);

    Integer deleteTicketDetail(IEntityClass clazz, Long ticketId);

    Integer deleteTicketDetail(IEntityClass clazz, List<Long> ticketIds);

    Integer countTicketDetail(IEntityClass clazz, Long ticketId);

    /**
     * The batch lookup returns detail rows grouped under their ticket id.
     */
    Map<Long, List<Map<String, Object>>> selectTicketDetails(IEntityClass clazz, List<Long> ticketIds);
}
