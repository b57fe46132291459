/*
 * Borrow application data for one applicant. It holds the apply id and flow number, the requested
 * period as two Long values, the reason and content, and the applicant's company, department,
 * position, phone, user code and name.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowApplyForAliUserRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyForAliUserRequest extends BaseRequest {
    private Long borrowApplyId;
    private String flowNo;
    private Long applyStartTime;
    private Long applyEndTime;
    private String reason;
    private String content;
    private Long companyId;
    private String companyName;
    private String departmentName;
    private String position;
    private String borrowPhone;
    private String userCode;
    private String userName;
}
