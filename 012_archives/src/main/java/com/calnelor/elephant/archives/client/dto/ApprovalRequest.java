/*
 * Carries one approval step: the task instance and business key it acts on, the action to take and
 * the approver's comment.
 */
package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ApprovalRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ApprovalRequest extends BaseRequest {
    private String taskInstanceId;
    private String businessKey;
    private String action;
    private String comment;
}
