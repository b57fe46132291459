/*
 * Adds a map of extra values, keyed by string, to ArchiveObjectExpand. Lombok equality also
 * compares the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.ArchiveObjectExpand;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ArchiveObjectExpandEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchiveObjectExpandEntity extends ArchiveObjectExpand implements BaseEntity {
    private Map<String, Object> ext;
}
