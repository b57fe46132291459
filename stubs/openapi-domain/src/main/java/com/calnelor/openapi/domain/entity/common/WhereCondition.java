// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One condition of a batch query: the field, the operator and a single value or a list of values. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WhereCondition {
    private String field;
    private ConditionOP op;
    private Object value;
    private List<?> values;
}
