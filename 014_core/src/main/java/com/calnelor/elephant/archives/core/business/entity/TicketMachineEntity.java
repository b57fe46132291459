/*
 * Adds a map of extra values, keyed by string, to TicketMachine. Lombok equality also compares the
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketMachine;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketMachineEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketMachineEntity extends TicketMachine implements BaseEntity {
    private Map<String, Object> ext;
}
