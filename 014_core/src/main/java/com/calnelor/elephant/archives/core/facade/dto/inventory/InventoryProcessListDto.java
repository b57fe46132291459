package com.calnelor.elephant.archives.core.facade.dto.inventory;

import java.util.List;

import lombok.Data;

/**
 * InventoryProcessListDto
 */
@Data
public class InventoryProcessListDto {
    private List<InventoryProcessDto> list;
}
