package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.PurchaserClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.PurchaseService;
import com.calnelor.ultraman.oqsengine.plus.common.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PurchaseServiceImpl implements PurchaseService {
    private static final Logger log = LoggerFactory.getLogger(PurchaseServiceImpl.class);
    /**
     * Feign client supplied through the constructor; every lookup with a usable invoiceNo goes to
     * it.
     */
    private final PurchaserClient purchaserClient;

    @Override
    public InvoiceResponse findInvoice(String tenantCode, String tenantId, String invoiceCode,
            String invoiceNo) {
        // When isBank holds for invoiceNo the method returns null without a remote call, so
        // callers must handle null; the other arguments are passed on unchecked.
        if (StringUtils.isBank(invoiceNo)) {
            log.warn("findInvoice invoiceNo is blank");
            return null;
        }
        // Client exceptions are not caught here and reach the caller.
        return purchaserClient.findInvoice(tenantCode, tenantId, invoiceCode, invoiceNo);
    }

    public PurchaseServiceImpl(PurchaserClient purchaserClient) {
        this.purchaserClient = purchaserClient;
    }
}
