/*
 * Port that resolves a tenant from its tenant code as an Optional.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.domain.tenant.TenantDto;

import java.util.Optional;

public interface TenantService {

  Optional<TenantDto> getTenantByTenantCode(String tenantCode);
}
