/*
 * Declares two tenant-scoped GET lookups against the user center, one resolving a company by tax
 * number and one an org by org code. Each method fills the {tenantId} and code path segments from
 * its @Param arguments, sends JSON headers and returns the decoded body inside a ResponseEntity.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.general.okhttp.client.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

// its like feign, but its impl by okhttp
/**
 * user center client
 */
public interface UserCenterClient extends ApiClient.Api {

    @RequestLine("GET /api/{tenantId}/v2/companies/{taxNum}?byTaxNum=true")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json",
    })
    ResponseEntity<CompanyDto> getCompanyByTaxNum(@Param("tenantId") Long tenantId, @Param("taxNum") String taxNum);

    @RequestLine("GET /api/{tenantId}/v2/orgs/{orgCode}?byOrgCode=true")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json",
    })
    ResponseEntity<OrgDto> getOrgByOrgCode(@Param("tenantId") Long tenantId, @Param("orgCode") String orgCode);

}
