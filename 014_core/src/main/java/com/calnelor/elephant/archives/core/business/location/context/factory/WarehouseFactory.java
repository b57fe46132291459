/*
 * Builds a new Warehouse from a request on behalf of an authorized user. It first rejects a name
 * the repository reports as already used for the user's tenant, then asks the virtual organization
 * port for the org the user is using under the requested org id, and finally fills the aggregate
 * from the request fields, that org's name and the user's tenant. Nothing is saved here; the
 * repository is only queried, so persisting the result is left to the caller.
 */
package com.calnelor.elephant.archives.core.business.location.context.factory;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.elephant.archives.core.business.exception.AuthorizationException;
import com.calnelor.elephant.archives.core.business.exception.warehouse.WarehouseHasExistException;
import com.calnelor.elephant.archives.core.business.foundation.vo.Org;
import com.calnelor.elephant.archives.core.business.foundation.vo.Tenant;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;
import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class WarehouseFactory {

    private final WarehouseRepository warehouseRepository;

    private final VirtualOrgService virtualOrgService;

    public Warehouse createWarehouse(IAuthorizedUser user, WarehouseDto warehouseDto) {
        // The name check runs before the org lookup, so a duplicate name fails with
        // WarehouseHasExistException even when the org would also be refused.
        boolean existWarehouseName = warehouseRepository.isExistWarehouseName(user.getTenantId(), warehouseDto.getName());
        if(existWarehouseName) throw new WarehouseHasExistException(warehouseDto.getName());
        // An empty result means the user cannot use this org and becomes AuthorizationException;
        // the org id comes from the request while its display name comes from the returned model.
        OrgVirtualModel.Response.Model model = virtualOrgService.getUsingVirtualOrg(user.getTenantId(),user.getId(), warehouseDto.getOrgId())
                .orElseThrow(()->new AuthorizationException(user));
        Warehouse warehouse = Warehouse.builder()
                .address(warehouseDto.getAddress())
                .name(warehouseDto.getName())
                .postCode(warehouseDto.getPostCode())
                .status(UniteIsEnable._1)
                .remark(warehouseDto.getRemark())
                .virtualOrg(new Org(warehouseDto.getOrgId(),model.getOrgName()))
                .tenant(new Tenant(user.getTenantId(),user.getTenantName()))
                .build();
        // The result has no id yet and an empty location list; locations can be added through
        // addLocation or addLocations.
        return warehouse;
    }
}
