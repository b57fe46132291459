// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

import java.util.List;
import lombok.Data;

/** A batch query of an open API: conditions (all must hold), orderings and the page. */
@Data
public class BatchQueryDTO {
    private List<WhereCondition> conditions;
    private List<Sort> sorts;
    private Page page;
}
