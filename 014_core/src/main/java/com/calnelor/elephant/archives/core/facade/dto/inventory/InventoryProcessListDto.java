/*
 * Wraps a list of stock-taking process entries so that they travel as one request extending
 * BaseRequest.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryProcessListDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryProcessListDto extends BaseRequest {
    private List<InventoryProcessDto> list;
}
