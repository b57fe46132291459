/*
 * Wraps InEntityRepository for invoice_main rows. It looks invoices up by id, by invoice number
 * with code, by bill number and by bill code, and it updates and deletes them by id. An update
 * takes a JSONObject of column names to new values; DisposeOrderService uses this to detach
 * invoices from a voided bill.
 */
package com.calnelor.bigproject.in.core.domain.invoicemain;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.InvoiceMainEntity;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 进项发票.
 */
@Service
public class InvoiceMainService {

    private static final String CODE = "invoice_main";

    @Autowired
    private InEntityRepository repository;

    public InvoiceMainEntity selectInvoiceMainById(Long id) {
        return repository.byId(CODE, InvoiceMainEntity.class, id);
    }

    public InvoiceMainEntity selectInvoiceMainByInvoiceNoOnCode(String invoiceNo, String invoiceCode) {
        // Uses the repository's one call, so a single entity is returned for the number and code
        // pair.
        return repository.one(CODE, InvoiceMainEntity.class, "invoice_no", invoiceNo, "invoice_code", invoiceCode);
    }

    /** Invoices linked to the bill. */
    public List<InvoiceMainEntity> getInvoiceMainList(String salesbillNo) {
        return repository.list(CODE, InvoiceMainEntity.class, "salesbill_no", salesbillNo);
    }

    /** Invoices linked to the bill in the given allocation status. */
    public List<InvoiceMainEntity> getInvoiceMainList(String salesbillNo, Integer invoiceAllocationStatus) {
        return repository.list(CODE, InvoiceMainEntity.class, "salesbill_no", salesbillNo,
                "invoice_allocation_status", invoiceAllocationStatus);
    }

    public List<InvoiceMainEntity> getInvoiceMainBillCode(String billCode) {
        return repository.list(CODE, InvoiceMainEntity.class, "bill_code", billCode);
    }

    public int updateInvoiceMain(Long id, JSONObject values) {
        // values maps column names to new values. DisposeOrderService.auditPass, for instance,
        // sends a blank salesbill_no with pre_order_exist 0 and invoice_allocation_status 0.
        return repository.update(CODE, id, values);
    }

    /** Each invoice id with its values. */
    public void updateInvoiceMainDatas(Map<Long, JSONObject> values) {
        // Runs one update per map entry, with the key as the id and the value as the columns, and
        // drops each returned count; an empty map writes nothing.
        values.forEach(this::updateInvoiceMain);
    }

    public int deleteInvoiceMainData(Long id) {
        return repository.delete(CODE, id);
    }
}
