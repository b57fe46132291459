// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import java.util.List;

import lombok.Data;

@Data
public class Conditions {
    private List<FieldCondition> fields;
    private List<SubFieldCondition> entities;
}
