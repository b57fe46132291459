/*
 * Adds an extra-values map to a TicketBus, plus the archive files attached to it.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketBus;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketBusEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketBusEntity extends TicketBus implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * May be null until set. Lombok equality compares the list's elements.
     */
    private List<ArchiveFileEntity> files;
}
