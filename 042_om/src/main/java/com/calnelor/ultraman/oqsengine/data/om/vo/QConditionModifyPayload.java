/*
 * Request body pairing a query condition that selects entities with a map of field values to set
 * on them.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

import lombok.Data;

/**
 * 按条件批量修改: 条件和修改的值
 */
@Data
public class QConditionModifyPayload {
    private ConditionQueryRequest condition;
    private Map<String, Object> body;
}
