/*
 * Adds an extra-values map to a TicketToll, plus the archive files attached to it.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketToll;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketTollEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketTollEntity extends TicketToll implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * May be null until set. Lombok equality compares the list's elements.
     */
    private List<ArchiveFileEntity> files;
}
