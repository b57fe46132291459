/*
 * Port for looking up organization records by company id, tax number, or tenant plus org code.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.domain.org.OrgDto;

import java.util.List;
import java.util.Optional;

public interface OrgService {
    Optional<OrgDto> getOrgByCompanyId(long companyId);

    /**
     * One tax number can yield several organizations, so results return as a list.
     */
    List<OrgDto> listOrgByTaxNo(String taxNo);

    OrgDto getOrgInfoByOrgCode(Long tenantId,String orgCode);
}
