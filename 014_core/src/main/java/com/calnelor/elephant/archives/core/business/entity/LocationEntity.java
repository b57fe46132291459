/*
 * Adds a map of extra values, keyed by string, to Location. Lombok equality also compares
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.Location;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * LocationEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LocationEntity extends Location implements BaseEntity {
    private Map<String, Object> ext;
}
