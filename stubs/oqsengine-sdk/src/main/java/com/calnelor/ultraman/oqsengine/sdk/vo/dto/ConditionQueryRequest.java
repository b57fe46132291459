/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class ConditionQueryRequest {
    private Integer pageNo;
    private Integer pageSize;
    private Conditions conditions;
    private List<FieldSort> sort;
    private EntityItem entity;
    private List<NameMapping> mapping;
    private List<RelationQuery> toManyRelations;

    /** The keys asked for: the entity's fields and "relation.field" of related entities; empty for all. */
    public Set<String> getStringKeys() {
        Set<String> keys = new LinkedHashSet<>();
        if (entity != null) {
            if (entity.getFields() != null) {
                keys.addAll(entity.getFields());
            }
            if (entity.getEntities() != null) {
                entity.getEntities().forEach(e -> e.getFields().forEach(f -> keys.add(e.getCode() + "." + f)));
            }
        }
        return keys;
    }

    public List<String> getStringKeysOrdered() {
        return new ArrayList<>(getStringKeys());
    }
}
