/*
 * Port for finding one organization by company id, tax number, org id or tenant-scoped org code,
 * each as an Optional, or for listing a company's orgs in a tenant.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.domain.org.OrgDto;

import java.util.List;
import java.util.Optional;

public interface OrgService {

  Optional<OrgDto> getOrgByCompanyId(long companyId);

  Optional<OrgDto> getOrgByTaxNo(String taxNo);

  Optional<OrgDto> getOrgById(long orgId);

  List<OrgDto> getOrgs(long tenantId, long companyId);

  Optional<OrgDto> getOrgByOrgCode(long tenantId, String orgCode);
}
