/*
 * Audit record of one data operation: operator, tenant, app, business object and entity, plus
 * request and response data as text. operateTime is kept as a String.
 */
package com.calnelor.ultraman.oqsengine.data.om.audit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 审计日志(表 oqsengine_om_audit_log 的一行)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OmAuditLog {
    private Long id;
    private String operateType;
    private String operatorCode;
    private String operatorName;
    private String operateTime;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private Long appId;
    private String appCode;
    private Long boId;
    private String boCode;
    private String boName;
    private String entityId;
    private String requestData;
    private String responseData;
    private String remark;
    /**
     * Declared last, so it is the last parameter of the all-arguments constructor.
     */
    private Long operatorId;
}
