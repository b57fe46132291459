/*
 * Adds an extra-values map to a TicketTaxi, plus the archive files attached to it.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketTaxi;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketTaxiEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketTaxiEntity extends TicketTaxi implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * May be null until set. Lombok equality compares the list's elements.
     */
    private List<ArchiveFileEntity> files;
}
