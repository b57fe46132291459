/*
 * Request body listing the entity ids to delete, as strings.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import java.util.List;

import lombok.Data;

/**
 * 批量删除: 实体id
 */
@Data
public class QDeletePayload {
    private List<String> includes;
}
