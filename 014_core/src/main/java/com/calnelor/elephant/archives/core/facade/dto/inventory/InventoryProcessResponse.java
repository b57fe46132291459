/*
 * Response that carries a workflow number, warehouse and location ids as strings, and a list of
 * volume strings.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import java.util.List;

import lombok.Data;

/**
 * 盘点过程信息响应
 */
@Data
public class InventoryProcessResponse {

  private String workflowNo;

  private String warehouseId;

  private String locationId;

  private List<String> volumes;
}
