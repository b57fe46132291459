/*
 * Declares a MapStruct mapper, exposed as a Spring bean, that copies ticket type info and config
 * objects, singly or as lists, into new instances.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.mapper;

import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeInfo;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TicketTypeMapper {

    TicketTypeInfo mapper(TicketTypeInfo typeInfo);

    TicketTypeConfig mapper(TicketTypeConfig config);

    List<TicketTypeInfo> mapper(List<TicketTypeInfo> typeInfos);

    /**
     * The single info copy calls this to copy its nested ticket type list.
     */
    List<TicketTypeConfig> ticketType(List<TicketTypeConfig> configs);
}
