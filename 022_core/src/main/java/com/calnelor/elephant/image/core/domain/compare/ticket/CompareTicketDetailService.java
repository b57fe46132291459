/*
 * Declares storage operations on ticket detail rows held as string-keyed maps. Each operation
 * takes an IEntityClass, which entityDetailClass resolves from an entity name, so callers look
 * that class up first.
 */
package com.calnelor.elephant.image.core.domain.compare.ticket;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.Map;

public interface CompareTicketDetailService {

    IEntityClass entityDetailClass(String entityName);

    Long insertTicketDetail(IEntityClass iEntityClass, Map<String, Object> map);

    List<Map<String, Object>> selectTicketDetail(IEntityClass iEntityClass, Long id);

    Integer deleteTicketDetail(IEntityClass iEntityClass, Long id);

    /**
     * Overload of the single-id delete that accepts a list of ids and returns one Integer result
     * for the whole batch.
     */
    Integer deleteTicketDetail(IEntityClass iEntityClass, List<Long> ids);

    Integer countTicketDetail(IEntityClass iEntityClass, Long id);

}
