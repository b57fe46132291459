package com.calnelor.elephant.archives.core.facade.dto.inventory;

import lombok.Data;

/**
 * InventoryProcessListDto
 */
@Data
public class InventoryProcessListDto {
}
