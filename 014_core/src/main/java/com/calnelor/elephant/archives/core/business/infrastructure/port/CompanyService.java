/*
 * Port for looking up companies by tenant and company code (as a plain or an Optional result), by
 * tax number, or by paged name matching.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.domain.company.CompanyDto;
import com.calnelor.tenant.security.core.domain.ICompany;

import java.util.List;
import java.util.Optional;

public interface CompanyService {

  CompanyDto getCompanyByCode(long tenantId, String companyCode);

  Optional<CompanyDto> getCompanyByCodeOrEmpty(long tenantId, String companyCode);

  Optional<CompanyDto> getCompanyByTaxNo(String taxNo);

  List<ICompany> matchCompanyInfo(Integer pageNo, String nameSart);
}
