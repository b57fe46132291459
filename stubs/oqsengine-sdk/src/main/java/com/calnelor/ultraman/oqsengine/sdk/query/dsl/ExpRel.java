/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.List;

/** A query: filters (all must hold), projected fields, sort and range. */
public interface ExpRel {

    List<ExpNode> getFilters();

    List<ExpField> getProjects();

    ExpSort getSort();

    ExpRange getRange();

    default void accept(ExpVisitor<?> visitor) {
        getFilters().forEach(x -> x.accept(visitor));
        if (getSort() != null) {
            getSort().accept(visitor);
        }
        if (getRange() != null) {
            getRange().accept(visitor);
        }
    }
}
