/*
 * Value object pairing an archive's borrow status with its borrow situation; Lombok supplies
 * accessors and equality.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.valobj;

import lombok.Data;

@Data
public class ArchiveBorrowInfo {

  private String borrowStatus;

  private String borrowSituation;

  public ArchiveBorrowInfo() {
  }

  public ArchiveBorrowInfo(String borrowStatus, String borrowSituation) {
    this.borrowStatus = borrowStatus;
    this.borrowSituation = borrowSituation;
  }
}
