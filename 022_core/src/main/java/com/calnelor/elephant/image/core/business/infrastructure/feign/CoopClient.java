/*
 * Feign interface for a GET that looks up cooperation relations between a buyer tenant and a
 * seller tax number.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.image.core.business.infrastructure.domain.coop.CoopRelationsDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.coop.CoopResponse;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * buyerTenantCode fills both the path and the query. collaborationType is fixed to X, so other
 * types cannot be requested through this method.
 */
public interface CoopClient extends ApiClient.Api {

    /**
     * 两两企业查询关联关系
     * @param buyerTenantCode
     * @param sellerTaxNo
     * @return
     */
    @RequestLine("GET /api/antc-openapi/coop/{buyerTenantCode}/config/v1/coop-relations?sellerTaxNo={sellerTaxNo}&buyerTenantCode={buyerTenantCode}&collaborationType=X")
    @Headers({ "Content-type: application/json", "Accept: application/json"})
    CoopResponse<CoopRelationsDTO> getCoopRelations(@Param("buyerTenantCode") String buyerTenantCode,
                                                    @Param("sellerTaxNo") String sellerTaxNo);
}
