/*
 * Adds an extra-values map to an OriginalBill, plus the archive files attached to it.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.OriginalBill;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BillEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BillEntity extends OriginalBill implements BaseEntity {
    private Map<String, Object> ext;
    /**
     * May be null until set. Lombok equality compares the list's elements.
     */
    private List<ArchiveFileEntity> files;
}
