/*
 * Shared fields for approval process requests, extended by the start and end contracts; Lombok
 * @Data generates accessors, equals and toString.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import lombok.Data;

@Data
public class ProgressContract {

  private String tenantId;

  private String processCode;

  private String processInstanceId;

  private String processBatchNo;

  private String comment;

  private boolean isMock;

  public ProgressContract() {
  }

  /**
   * Sets only the batch number; other fields stay null, and isMock stays false.
   */
  public ProgressContract(String processBatchNo) {
    this.setProcessBatchNo(processBatchNo);
  }
}
