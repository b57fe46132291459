/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/** Two nodes joined by an operator. */
public class ExpBi implements ExpNode {

    private final ExpOperator operator;
    private final ExpNode left;
    private final ExpNode right;

    public ExpBi(ExpOperator operator, ExpNode left, ExpNode right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public ExpOperator getOperator() {
        return operator;
    }

    public ExpNode getLeft() {
        return left;
    }

    public ExpNode getRight() {
        return right;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
