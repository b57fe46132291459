/*
 * Finds and deletes scanned-invoice rows stored under the scan_invoice code of InEntityRepository.
 */
package com.calnelor.bigproject.in.core.domain.scaninvoice;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.ScanInvoiceEntity;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanInvoiceService {

    private static final String CODE = "scan_invoice";

    @Autowired
    private InEntityRepository repository;

    public ScanInvoiceEntity selectScanInvoiceByInvoiceNoOnCode(String invoiceNo, String invoiceCode) {
        // Looks up by invoice number and code together and returns one entity; a delete then goes
        // by that entity's id.
        return repository.one(CODE, ScanInvoiceEntity.class, "invoice_no", invoiceNo, "invoice_code", invoiceCode);
    }

    public int deleteScanInvoiceData(Long id) {
        return repository.delete(CODE, id);
    }
}
