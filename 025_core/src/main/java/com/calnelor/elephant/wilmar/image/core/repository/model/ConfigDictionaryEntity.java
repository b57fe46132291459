/*
 * Dictionary entry fields: a description, code, value, default flag and tenant id, on top of the
 * key and audit fields.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object configDictionary.
 */
@Data
public class ConfigDictionaryEntity extends BaseEntity {
    private String dictDesc;

    private String dictCode;
    private Integer isDefault;
    private Long tenant;
    private String dictValue;

}
