/*
 * Adds a map of extra values, keyed by string, to Outsourcers. Lombok equality also compares
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.Outsourcers;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OutsourcersEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OutsourcersEntity extends Outsourcers implements BaseEntity {
    private Map<String, Object> ext;
}
