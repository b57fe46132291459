/*
 * Feign interface for one GET against the purchase invoice endpoint, decoding the result into
 * InvoiceResponse.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * findInvoice puts tenantCode in the path and tenantId, invoiceCode and invoiceNo in the query
 * string, all as strings. The path shares its /api/purchase/{tenantCode}/ prefix with
 * BizOrderClient, so a single basePath serves both when they are built from one ApiClient.
 */
public interface PurchaserClient extends ApiClient.Api {

    /**
     * 查询进项发票数据
     * @param tenantCode      购方企业租户号
     * @return
     */
    @RequestLine("GET /api/purchase/{tenantCode}/invoice/v1/invoices?tenantId={tenantId}&invoiceCode={invoiceCode}&invoiceNo={invoiceNo}")
    @Headers({ "Content-type: application/json", "Accept: application/json"})
    @LogApi(methodCode = "findPurchaserInvoice", methodDescription = "查询进项发票数据", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER, methodType = MethodTypeEnum.GET)
    InvoiceResponse findInvoice(@Param("tenantCode") String tenantCode,
                                @Param("tenantId") String tenantId,
                                @Param("invoiceCode") String invoiceCode,
                                @Param("invoiceNo") String invoiceNo);
}
