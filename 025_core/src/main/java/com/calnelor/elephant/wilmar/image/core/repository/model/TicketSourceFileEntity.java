package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object ticketSourceFile.
 */
@Data
public class TicketSourceFileEntity extends BaseEntity {
}
