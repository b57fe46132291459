/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.List;

/** A query: filters (all must hold), projected fields, sort and range. */
public interface ExpRel {

    List<ExpNode> getFilters();

    List<ExpField> getProjects();

    ExpSort getSort();

    ExpRange getRange();
}
