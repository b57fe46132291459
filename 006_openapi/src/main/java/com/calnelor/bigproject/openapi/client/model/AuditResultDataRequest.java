/*
 * Callback body from the approval workflow. billCode names the bill, and every field, codes
 * included, arrives as a string.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 审批结果: handleType 1 作废单, 2 认领; status 1 通过, 0 驳回. */
@Data
public class AuditResultDataRequest {
    private String billCode;
    private String status;
    private String workflowId;
    private String systemOrig;
    private String handleType;
    private String handleRemark;
    private String auditDate;
}
