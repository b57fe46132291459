package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowApplyApprovalResponse
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyApprovalResponse extends BaseRequest {
    private String processInstanceId;
}
