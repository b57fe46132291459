/*
 * An approver: account id, user name, and approval time as a Long.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import lombok.Data;

/**
 * ApprovalUser
 */
@Data
public class ApprovalUser {
    private String accountId;
    private String userName;
    private Long approvalTime;
}
