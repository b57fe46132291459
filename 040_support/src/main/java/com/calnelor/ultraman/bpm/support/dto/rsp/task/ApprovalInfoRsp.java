/*
 * Approval node details: the roles or accounts defined to approve, and the actions actually taken,
 * each naming who acted through an Element.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp.task;

import lombok.Data;

import java.util.List;

/**
 * approval info
 *
 */
@Data
public class ApprovalInfoRsp extends NodeInfoReference {
    private List<Element> defineApprovals;
    private List<ApprovalData> approvalDatas;

    public ApprovalInfoRsp(){
        // Fixes the node type tag to APPROVAL for every instance.
        super("APPROVAL");
    }

    @Data
    public static class Element {
        /**
         * code
         */
        private String roleOrAccountCode;

        /**
         * name
         */
        private String roleOrAccountName;

        /**
         * tenant code
         */
        private String tenantCode;

        /**
         * type
         */
        private int type;
    }

    /**
     * One recorded approval step, holding the action code, its comment and the Element that
     * performed it.
     */
    @Data
    public static class ApprovalData {
        /**
         * action code
         */
        private String action;

        /**
         * action comment;
         */
        private String comment;

        /**
         * real approvalor
         */
        private Element realApproval;
    }
}
