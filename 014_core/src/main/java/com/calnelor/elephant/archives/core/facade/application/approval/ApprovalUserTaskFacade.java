/*
 * Contract for acting on an approval to-do task: one call submits the approver's decision for a
 * task, and the other resolves which business record a process instance belongs to.
 */
package com.calnelor.elephant.archives.core.facade.application.approval;

import com.calnelor.elephant.archives.core.facade.dto.ApprovalDetailConditionResponse;

/**
 * 审批待办任务处理服务
 *
 */
public interface ApprovalUserTaskFacade {

    /**
     * Takes the task instance id, the business key that selects the approval type, an action code
     * read as an approval result, and the approver's comment.
     */
    boolean submitApprovalResult(String taskInstanceId,
                                 String businessKey,
                                 String action,
                                 String comment);

    ApprovalDetailConditionResponse getDetailCondition(String processInstanceId, String businessKey);
}
