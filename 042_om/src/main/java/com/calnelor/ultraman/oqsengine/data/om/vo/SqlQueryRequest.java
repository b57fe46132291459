/*
 * Pairs a raw SQL condition string with a condition request; Lombok generates the getters,
 * setters, equals and hashCode for both fields.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import lombok.Data;

/**
 * sql查询: 条件部分的sql, 分页和查询字段取自condition
 */
@Data
public class SqlQueryRequest {
    private String sql;
    private ConditionQueryRequest condition;
}
