package com.calnelor.elephant.archives.core.facade.dto.inventory;

import lombok.Data;

/**
 * InventoryFlowDto
 */
@Data
public class InventoryFlowDto {
    private Long year;
    private String remark;
}
