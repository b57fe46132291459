/*
 * Spring service that implements UserCenterFacade by passing each call to the injected
 * TenantService, OrgService or VirtualOrgService and returning the result unchanged. Lombok
 * generates the constructor for the three final fields.
 */
package com.calnelor.elephant.archives.core.facade.adapter.usercenter;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserCenterFacadeImpl implements UserCenterFacade {

    private final TenantService tenantService;
    private final OrgService orgService;
    private final VirtualOrgService virtualOrgService;

    @Override
    public Optional<TenantDto> getTenantByTenantCode(String tenantCode) {
        return tenantService.getTenantByTenantCode(tenantCode);
    }

    @Override
    public List<OrgDto> getOrgs(long tenantId, long userId) {
        return orgService.getOrgs(tenantId, userId);
    }

    @Override
    public List<OrgVirtualOrgStructDTO> listOrgsByVirtualId(long tenantId, long virtualId) {
        // Unlike the other methods, this one adds two fixed arguments, 0 and 900, so callers
        // cannot change them through this facade.
        return virtualOrgService.getOrgListByVirtualId(tenantId, virtualId,0,900);
    }
}
