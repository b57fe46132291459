/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;

import java.util.List;

/** Sort of a query, by field and "asc"/"desc". */
public class ExpSort implements ExpNode {

    private final List<FieldSort> sorts;

    public ExpSort(List<FieldSort> sorts) {
        this.sorts = sorts;
    }

    public List<FieldSort> getSorts() {
        return sorts;
    }
}
