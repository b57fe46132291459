/*
 * Carries one inventory result: workflow number, warehouse, location and how many exceptions were
 * found.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import lombok.Data;

@Data
public class InventoryResultResponse {
    private String workflowNo;
    private String warehouseId;
    private String locationId;
    private Long exceptionCount;
}
