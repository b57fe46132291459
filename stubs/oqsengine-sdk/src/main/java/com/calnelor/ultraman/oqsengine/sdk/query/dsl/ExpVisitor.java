/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

public interface ExpVisitor<T> {
    T visit(ExpField expField);

    T visit(ExpCondition expCondition);

    T visit(ExpValue expValue);

    T visit(ExpBi expBi);

    T visit(ExpSort expSort);

    T visit(ExpRange expRange);
}
