/*
 * Carries the year and a remark for a stock-taking flow, together with the fields inherited from
 * BaseRequest.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryFlowDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryFlowDto extends BaseRequest {
    private Long year;
    private String remark;
}
