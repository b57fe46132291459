/*
 * Holds one related archive: an ArchiveIndex, its field values as a name-to-value map, and a
 * sensitivity flag. Lombok generates the accessors, an all-arguments constructor and a builder.
 */
package com.calnelor.elephant.archives.core.business.management.context.pl;

import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * 关联关系
 */
@Data
@AllArgsConstructor
@Builder(builderClassName = "RelationBuilder")
public class Relation {

    private ArchiveIndex index;

    private Map<String, Object> entity;

    private UniteYesNo sensitiveFlag;

    /**
     * Leaves sensitiveFlag null.
     */
    public Relation(ArchiveIndex index, Map<String, Object> entity) {
        this.index = index;
        this.entity = entity;
    }
}
