/*
 * Adds a map of extra values, keyed by string, to Warehouse. Lombok equality also compares
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.Warehouse;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WarehouseEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WarehouseEntity extends Warehouse implements BaseEntity {
    private Map<String, Object> ext;
}
