/*
 * An app's code and its auditBoId, both exposed through Lombok accessors.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import lombok.Data;

/**
 * 应用信息
 */
@Data
public class QAppInfo {
    private String appCode;
    private Long auditBoId;
}
