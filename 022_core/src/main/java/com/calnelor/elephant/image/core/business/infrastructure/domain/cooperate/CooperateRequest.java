/*
 * Lombok-generated data carrier holding a seller's and a purchaser's company and tenant ids,
 * creatable via builder, no-arg or all-args constructor.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CooperateRequest {
    private Long sellerCompanyId;
    private Long sellerTenantId;
    private Long purchaserCompanyId;
    private Long purchaserTenantId;
}
