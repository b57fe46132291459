package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The approval result the workflow engine calls back with: the instance (from the header), its
 * process code, the action (agree or disagree) and the approver's comment.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyApprovalResponse extends BaseRequest {
    /**
     * Together these identify which process instance the result belongs to.
     */
    private String processInstanceId;
    private String processCode;
    /**
     * Action text as the engine sends it; the tests use agree and disagree.
     */
    private String action;
    private String comment;
}
