// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

/** Operators of a where condition. */
public enum ConditionOP {
    eq, ne, gt, ge, lt, le, like, in, nin
}
