/*
 * Adds a map of extra values, keyed by string, to InventoryFlow. Lombok equality also compares the
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.InventoryFlow;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryFlowEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryFlowEntity extends InventoryFlow implements BaseEntity {
    private Map<String, Object> ext;
}
