/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.List;

import lombok.Data;

/** Conditions on the fields of the entity related through relation {@code code}. */
@Data
public class SubFieldCondition {
    private String code;
    private List<FieldCondition> fields;
}
