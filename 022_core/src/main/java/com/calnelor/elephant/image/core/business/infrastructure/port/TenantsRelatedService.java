/*
 * Lists the tenants related to a given tenant code, as tenant DTOs.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.domain.tenant.TenantDto;

import java.util.List;

public interface TenantsRelatedService {
    List<TenantDto> getTenantsRelated(String tenantCode);
}
