/*
 * Adds a map of extra values, keyed by string, to InventoryResult. Lombok equality also compares
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.InventoryResult;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryResultEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryResultEntity extends InventoryResult implements BaseEntity {
    private Map<String, Object> ext;
}
