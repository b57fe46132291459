/*
 * Fields shared by approval messages: tenant, process code, instance and batch identifiers, a
 * comment and a mock flag.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BaseApprovalContract {
    private String tenantId;
    private String processCode;
    private String processInstanceId;
    private String processBatchNo;

    private String comment;
    private boolean isMock;

    /**
     * Fills only the batch number; the other strings stay null and isMock stays false.
     */
    public BaseApprovalContract(String processBatchNo) {
        this.setProcessBatchNo(processBatchNo);
    }
}
