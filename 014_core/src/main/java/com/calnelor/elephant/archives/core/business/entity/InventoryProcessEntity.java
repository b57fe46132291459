/*
 * Adds a map of extra values, keyed by string, to InventoryProcess. Lombok equality also compares
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.InventoryProcess;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryProcessEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryProcessEntity extends InventoryProcess implements BaseEntity {
    private Map<String, Object> ext;
}
