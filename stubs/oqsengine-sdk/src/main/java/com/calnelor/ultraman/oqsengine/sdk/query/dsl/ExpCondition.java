/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An operator over nodes: AND/OR over conditions, or a comparison of one field with values. */
public class ExpCondition implements ExpNode {

    private final ExpOperator operator;
    private final List<ExpNode> expNodes;

    private ExpCondition(ExpOperator operator, List<ExpNode> expNodes) {
        this.operator = operator;
        this.expNodes = expNodes;
    }

    public static ExpCondition call(ExpOperator operator, ExpNode... nodes) {
        return new ExpCondition(operator, new ArrayList<>(Arrays.asList(nodes)));
    }

    public static ExpCondition call(ExpOperator operator, List<? extends ExpNode> nodes) {
        return new ExpCondition(operator, new ArrayList<>(nodes));
    }

    public ExpOperator getOperator() {
        return operator;
    }

    public List<ExpNode> getExpNodes() {
        return expNodes;
    }
}
