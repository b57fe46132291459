package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;

public interface PurchaseService {
    /**
     * 通过密文查询发票详情
     * @param tenantCode
     * @param invoiceCode
     * @param invoiceNo
     * @param cipherText
     * @return
     */
    InvoiceResponse findInvoice(String tenantCode, String invoiceCode, String invoiceNo, String cipherText);
}
