/*
 * Resolves tenants either by code, wrapped in an Optional, or by numeric ID directly.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.domain.tenant.TenantDto;

import java.util.Optional;

public interface TenantService {
    Optional<TenantDto> getTenantByTenantCode(String tenantCode);

    TenantDto getTenantByTenantId(Long tenantId);
}
