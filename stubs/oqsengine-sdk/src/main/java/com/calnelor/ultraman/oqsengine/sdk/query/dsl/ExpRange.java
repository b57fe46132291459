/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/** A page of a query: its index from 1 and its size. */
public class ExpRange implements ExpNode {

    private final Integer index;
    private final Integer size;

    public ExpRange(Integer index, Integer size) {
        this.index = index;
        this.size = size;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getSize() {
        return size;
    }
}
