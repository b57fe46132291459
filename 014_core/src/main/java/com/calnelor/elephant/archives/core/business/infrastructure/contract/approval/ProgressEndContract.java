/*
 * Ends an approval process with the approving user and status; equality includes inherited base
 * fields.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProgressEndContract extends ProgressContract {

  private ApprovalUser approvedUser;

  private ApprovedStatus approvedStatus;

}
