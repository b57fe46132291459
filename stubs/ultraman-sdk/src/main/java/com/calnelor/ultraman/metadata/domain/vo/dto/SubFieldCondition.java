// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import java.util.List;

import lombok.Data;

/** Conditions on the fields of the related entity named by code. */
@Data
public class SubFieldCondition {
    private String code;
    private List<FieldCondition> fields;
}
