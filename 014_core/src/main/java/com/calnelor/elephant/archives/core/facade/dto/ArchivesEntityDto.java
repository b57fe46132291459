/*
 * Holds an entity's type enum, numeric id and fields as a name-to-value map. Lombok adds getters
 * but no setters, so values come only from the three-argument constructor.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;

import java.util.Map;

import lombok.Getter;

@Getter
public class ArchivesEntityDto {
    private EntityEnum entityEnum;
    private long id;
    private Map<String, Object> entity;

    public ArchivesEntityDto(EntityEnum entityEnum, long id, Map<String, Object> entity) {
        this.entityEnum = entityEnum;
        this.id = id;
        this.entity = entity;
    }

    /**
     * Leaves entityEnum and entity null and id at 0.
     */
    public ArchivesEntityDto() {
    }
}
