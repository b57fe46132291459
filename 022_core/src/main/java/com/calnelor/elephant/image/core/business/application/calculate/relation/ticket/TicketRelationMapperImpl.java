/*
 * Copies id, relationId, relType and relTag between TicketRelation and TicketRelationDTO one field
 * at a time. The list method delegates to the single-record mapping, so null input gives null at
 * both levels.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TicketRelationMapperImpl implements TicketRelationMapper {

  @Override
  public List<TicketRelationDTO> mapping(List<TicketRelation> ticketRelations) {
    // A null list gives null rather than an empty list, while an empty list gives a new empty
    // list.
    if (ticketRelations == null) {
      return null;
    }

    List<TicketRelationDTO> list = new ArrayList<TicketRelationDTO>(
        ticketRelations.size());
    for (TicketRelation ticketRelation : ticketRelations) {
      // A null element maps to a null entry, so the result keeps the input's size and order.
      list.add(mapping(ticketRelation));
    }

    return list;
  }

  @Override
  public TicketRelationDTO mapping(TicketRelation ticketRelation) {
    if (ticketRelation == null) {
      return null;
    }

    // Only the four fields below are carried over; any other DTO field stays at its default.
    TicketRelationDTO ticketRelationDTO = new TicketRelationDTO();

    ticketRelationDTO.setId(ticketRelation.getId());
    ticketRelationDTO.setRelationId(ticketRelation.getRelationId());
    ticketRelationDTO.setRelType(ticketRelation.getRelType());
    ticketRelationDTO.setRelTag(ticketRelation.getRelTag());

    return ticketRelationDTO;
  }

  @Override
  public TicketRelation mapping(TicketRelationDTO dto) {
    if (dto == null) {
      return null;
    }

    // Only these four fields are copied back; any other entity field stays at its default.
    TicketRelation ticketRelation = new TicketRelation();

    ticketRelation.setRelType(dto.getRelType());
    ticketRelation.setRelTag(dto.getRelTag());
    ticketRelation.setId(dto.getId());
    ticketRelation.setRelationId(dto.getRelationId());

    return ticketRelation;
  }
}
