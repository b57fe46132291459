/*
 * Entity ids to change, as strings, and the field values applied to each.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 批量修改: 实体id和修改的值
 */
@Data
public class QModifyPayload {
    private List<String> includes;
    private Map<String, Object> body;
}
