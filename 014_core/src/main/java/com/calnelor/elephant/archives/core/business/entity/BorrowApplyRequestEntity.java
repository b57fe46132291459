/*
 * Carries the fields of a borrow application: the requested period, the borrower, the company, the
 * reason and content, the approvers, and whether to start the approval process.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;

import java.util.List;

import lombok.Data;

/**
 * BorrowApplyRequestEntity
 */
@Data
public class BorrowApplyRequestEntity {
    private Long applyStartTime;
    private Long applyEndTime;
    private Long companyId;
    private String flowNo;
    private String companyName;
    private String departmentName;
    private String borrowPhone;
    private String position;
    private String reason;
    private String content;
    private String type;
    private Long borrowApplyId;
    /**
     * The approvers for the application, in the ApprovalUser shape used by the approval contract.
     */
    private List<ApprovalUser> approvalUsers;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean startProcess;
    private String userCode;
    private String userName;
}
