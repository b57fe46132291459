/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.List;

import lombok.Data;

@Data
public class Conditions {
    private List<FieldCondition> fields;
    private List<SubFieldCondition> entities;
}
