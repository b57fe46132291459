/*
 * Reads and deletes invoice line rows through InEntityRepository under the invoice_details code.
 */
package com.calnelor.bigproject.in.core.domain.invoicedetails;

import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.InvoiceDetailsEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvoiceDetailsService {

    private static final String CODE = "invoice_details";

    @Autowired
    private InEntityRepository repository;

    public List<InvoiceDetailsEntity> selectInvoiceDetailsByInvoiceNoOnCode(String invoiceNo, String invoiceCode) {
        // Passes invoice_no and invoice_code as two column-value pairs, so the lookup uses the
        // number together with the code.
        return repository.list(CODE, InvoiceDetailsEntity.class, "invoice_no", invoiceNo, "invoice_code", invoiceCode);
    }

    public int deleteInvoiceDetailsData(Long id) {
        // Deletes by row id and passes on the repository's int result.
        return repository.delete(CODE, id);
    }
}
