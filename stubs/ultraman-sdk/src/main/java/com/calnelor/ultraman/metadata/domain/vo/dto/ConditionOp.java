// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

/**
 * Operations of a field condition: eq, ne, gt (>), ge (>=), lt, le, like (contains), in, ni (not in),
 * nil (no value), ge_le (between the two values, both included).
 */
public enum ConditionOp {
    eq, ne, gt, ge, lt, le, like, in, ni, nil, ge_le
}
