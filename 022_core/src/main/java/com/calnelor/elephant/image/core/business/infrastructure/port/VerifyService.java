/*
 * A verification port with three groups of methods. The request methods each submit a
 * VerifyRequest for one document kind (invoice, flight itinerary, OFD or PDF) under a tenant and
 * return a string. The result methods look up outcomes by a batch string. The cache tag methods
 * manage a marker for each company.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyRequest;

public interface VerifyService {

    /**
     * 验真请求
     *
     * @param verifyRequest
     * @return
     */
    String invoiceVerifyRequest(Long tenantId, VerifyRequest verifyRequest);


    /**
     * 行程单请求验真
     * @param verifyRequest
     * @return
     */
    String flightVerifyRequest(Long tenantId, VerifyRequest verifyRequest);


    /**
     * ofd验真请求
     * @param tenantId
     * @param verifyRequest
     * @return
     */
    String ofdVerifyRequest(Long tenantId, VerifyRequest verifyRequest,String destBuyerTaxNo);


    /**
     * pdf验真
     * @param tenantId
     * @param verifyRequest
     * @return
     */
    String pdfVerifyRequest(Long tenantId, VerifyRequest verifyRequest);


    String getInvoiceVerifyResult(Long tenantId, String batch);


    String getFlightVerifyResult(Long tenantId, String batch);


    String getOfdVerifyResult(Long tenantId, String batch);

    /**
     * All three cache tag methods are keyed by company ID alone: init returns a boolean, clear
     * returns nothing, and get reads the tag as a boolean.
     */
    boolean initVerifyCacheTag(Long companyId);

    void clearVerifyCacheTag(Long companyId);

    boolean getVerifyCacheTag(Long companyId);
}
