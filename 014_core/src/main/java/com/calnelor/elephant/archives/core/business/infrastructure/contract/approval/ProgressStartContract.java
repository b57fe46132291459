/*
 * Starts an approval process, carrying the approver list and free-form extension data.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProgressStartContract extends ProgressContract {

  private List<ApprovalUser> approvedUsers;

  /**
   * Begins empty so putExtend needs no null check, though setExtendData can replace it.
   */
  private Map<String, Object> extendData = Maps.newHashMap();

  public void putExtend(String key, Object value) {
    extendData.put(key, value);
  }
}
