/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

/** Operators of a field condition; ge_le takes two values, the lower and the upper bound. */
public enum ConditionOp {
    eq, ne, gt, ge, lt, le, like, in, ni, nil, ge_le
}
