/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpQuery implements ExpRel {

    private final List<ExpNode> filters = new ArrayList<>();
    private final List<ExpField> projects = new ArrayList<>();
    private ExpSort sort;
    private ExpRange range;

    public ExpQuery filters(ExpNode... nodes) {
        filters.addAll(Arrays.asList(nodes));
        return this;
    }

    public ExpQuery project(List<ExpField> fields) {
        projects.addAll(fields);
        return this;
    }

    public ExpQuery sort(ExpSort sort) {
        this.sort = sort;
        return this;
    }

    public ExpQuery setRange(ExpRange range) {
        this.range = range;
        return this;
    }

    /** A query whose filters hold when those of this one or those of the other hold. */
    public ExpQuery mergeOr(ExpQuery other) {
        ExpQuery merged = new ExpQuery().filters(ExpCondition.call(ExpOperator.OR,
                ExpCondition.call(ExpOperator.AND, filters), ExpCondition.call(ExpOperator.AND, other.filters)));
        merged.projects.addAll(projects);
        return merged.sort(sort).setRange(range);
    }

    @Override
    public List<ExpNode> getFilters() {
        return filters;
    }

    @Override
    public List<ExpField> getProjects() {
        return projects;
    }

    @Override
    public ExpSort getSort() {
        return sort;
    }

    @Override
    public ExpRange getRange() {
        return range;
    }
}
