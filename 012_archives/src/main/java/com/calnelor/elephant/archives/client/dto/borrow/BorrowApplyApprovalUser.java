/*
 * Plain pair of an approver's account id and user name.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import lombok.Data;

/**
 * BorrowApplyApprovalUser
 */
@Data
public class BorrowApplyApprovalUser {
    private String accountId;
    private String userName;
}
