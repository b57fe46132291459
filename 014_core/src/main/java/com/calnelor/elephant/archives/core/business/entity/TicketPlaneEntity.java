/*
 * Adds a map of extra values, keyed by string, to TicketPlane. Lombok equality also compares
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketPlane;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketPlaneEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketPlaneEntity extends TicketPlane implements BaseEntity {
    private Map<String, Object> ext;
}
