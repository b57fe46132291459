/*
 * Saves a borrow application with its details and the approvers chosen for it.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowApplySaveRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplySaveRequest extends BaseRequest {
    private Long borrowApplyId;
    /**
     * examineUsers names each approver by account id and user name.
     */
    private List<BorrowApplyApprovalUser> examineUsers;
    /**
     * startProcess is a boxed Boolean, so besides true and false it can be null when the field is
     * left out.
     */
    private Boolean startProcess;
    private Long applyStartTime;
    private Long applyEndTime;
    private String reason;
    private String content;
    private String type;
    private Long companyId;
    private String companyName;
    private String departmentName;
    private String position;
    private String borrowPhone;
}
