/*
 * Adds an extra-values map and the file's raw content bytes to ArchiveFile. Equality also covers
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.ArchiveFile;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ArchiveFileEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchiveFileEntity extends ArchiveFile implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * Lombok compares this array by its contents in equals and hashCode, not by reference.
     */
    private byte[] bytes;
}
