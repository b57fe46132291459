/*
 * Wraps InEntityRepository for pre_order rows, which tie an invoice, by number and code, to a bill
 * number. It provides lookups, an insert, and update and delete by id.
 */
package com.calnelor.bigproject.in.core.domain.preorder;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.PreOrderEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 预配单关系: which bill an invoice is pre-matched to.
 */
@Service
public class PreOrderService {

    private static final String CODE = "pre_order";

    @Autowired
    private InEntityRepository repository;

    /** Links of the bill whose status is one of the given. */
    public List<PreOrderEntity> selectPreOrdersBySalesbillNo(String salesbillNo, Integer[] status) {
        // The status array goes to the repository as the value of the status column;
        // DisposeOrderService.auditPass passes {1} and deletes each link it gets back.
        return repository.list(CODE, PreOrderEntity.class, "salesbill_no", salesbillNo, "status", status);
    }

    public PreOrderEntity selectPreOrderByInvoiceNoAndCode(String invoiceNo, String invoiceCode) {
        return repository.one(CODE, PreOrderEntity.class, "invoice_no", invoiceNo, "invoice_code", invoiceCode);
    }

    public PreOrderEntity selectPreOrderByInvoiceNoAndCodeAndId(String invoiceNo, String invoiceCode, Long id) {
        // Adds the row id to the number and code pair, narrowing the lookup to one known link.
        return repository.one(CODE, PreOrderEntity.class, "invoice_no", invoiceNo, "invoice_code", invoiceCode, "id", id);
    }

    public Long insertPreOrderData(PreOrderEntity preOrder) {
        // Hands the whole entity to the repository and returns the Long that create gives back.
        return repository.create(CODE, preOrder);
    }

    public int updatePreOrderData(Long id, JSONObject values) {
        return repository.update(CODE, id, values);
    }

    public int deletePreOrderData(Long id) {
        return repository.delete(CODE, id);
    }
}
