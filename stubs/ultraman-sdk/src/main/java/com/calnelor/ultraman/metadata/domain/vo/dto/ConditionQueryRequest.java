// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import java.util.List;

import lombok.Data;

/** A condition query: conditions, returned fields, ordering and a page (pageNo from 1). */
@Data
public class ConditionQueryRequest {
    private Integer pageNo;
    private Integer pageSize;
    private Conditions conditions;
    private EntityItem entity;
    private List<FieldSort> sort;
}
