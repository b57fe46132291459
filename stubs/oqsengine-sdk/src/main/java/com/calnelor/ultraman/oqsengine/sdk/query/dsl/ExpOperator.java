/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

/** AND and OR join conditions; the others compare a field with values, as their ConditionOp. */
public enum ExpOperator {
    AND(null), OR(null), EQUALS(ConditionOp.eq), NOT_EQUALS(ConditionOp.ne), GREATER_THAN(ConditionOp.gt),
    GREATER_EQUALS(ConditionOp.ge), LESS_THAN(ConditionOp.lt), LESS_EQUALS(ConditionOp.le), LIKE(ConditionOp.like),
    IN(ConditionOp.in), NOT_IN(ConditionOp.ni), IS_NULL(ConditionOp.nil), GE_LE(ConditionOp.ge_le);

    private final ConditionOp op;

    ExpOperator(ConditionOp op) {
        this.op = op;
    }

    public ConditionOp getOp() {
        return op;
    }

    public static ExpOperator from(ConditionOp op) {
        for (ExpOperator o : values()) {
            if (o.op == op) {
                return o;
            }
        }
        throw new IllegalArgumentException("unknown operator " + op);
    }
}
