/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.List;

import lombok.Data;

@Data
public class RelationQuery {
    private String code;
    private String name;
    private Conditions conditions;
    private EntityItem entity;
    private List<NameMapping> mapping;
    private List<FieldSort> sort;
}
