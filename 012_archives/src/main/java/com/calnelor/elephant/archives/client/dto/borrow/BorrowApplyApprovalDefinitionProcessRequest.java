/*
 * Carries the process code whose approval definition is looked up. Lombok-generated equality also
 * includes the BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowApplyApprovalDefinitionProcessRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyApprovalDefinitionProcessRequest extends BaseRequest {
    private String processCode;
}
