/*
 * Lombok-built request bundling a product line, seller and purchaser tax numbers, and a main group
 * code and item.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TowerWhitelistRuleRequest {
    private Integer productLine;
    private String sellerTaxNo;
    private String purchaserTaxNo;
    private String mainGroupCode;
    private String mainGroupItem;
}
