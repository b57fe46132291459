/*
 * Declares conversions between the stored TicketRelation entity and TicketRelationDTO, for a list
 * or a single record in either direction; Spring supplies the implementation as a bean.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TicketRelationMapper {

  List<TicketRelationDTO> mapping(List<TicketRelation> ticketRelations);

  TicketRelationDTO mapping(TicketRelation ticketRelation);

  TicketRelation mapping(TicketRelationDTO dto);
}
