/*
 * Approval outcome data: the shared process identifiers plus who approved and the resulting
 * status.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ApprovalResultContract extends BaseApprovalContract{
    private ApprovalUser approvedUser;
    private ApprovalStatus approvalStatus;
}
