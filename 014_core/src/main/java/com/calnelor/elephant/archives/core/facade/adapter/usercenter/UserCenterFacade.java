/*
 * Port for tenant and organization lookups: a tenant by its code, a user's organizations within a
 * tenant, and the organizations under a virtual organization.
 */
package com.calnelor.elephant.archives.core.facade.adapter.usercenter;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;
import com.calnelor.domain.tenant.TenantDto;

import java.util.List;
import java.util.Optional;

public interface UserCenterFacade {
    Optional<TenantDto> getTenantByTenantCode(String tenantCode);
    List<OrgDto> getOrgs(long tenantId, long userId);
    List<OrgVirtualOrgStructDTO> listOrgsByVirtualId(long tenantId, long virtualId);
}
