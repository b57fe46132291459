/*
 * Adds an extra-values map to an Attachement, plus the archive files belonging to it.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.Attachement;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * AttachementEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AttachementEntity extends Attachement implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * May be null until set. Lombok equality compares the list's elements.
     */
    private List<ArchiveFileEntity> files;
}
