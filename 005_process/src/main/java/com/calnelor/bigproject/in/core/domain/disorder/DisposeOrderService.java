package com.calnelor.bigproject.in.core.domain.disorder;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.domain.preorder.PreOrderService;
import com.calnelor.bigproject.in.core.enums.bill.AuditStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceConfigurationStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.StatusEnum;
import com.calnelor.bigproject.in.core.enums.invoiceMain.PreOrderExistEnum;
import com.calnelor.bigproject.in.core.repository.model.InvoiceMainEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesBillDetailsEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.elephant.basecommon.help.RedisUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 异常单据处理: approval results of bills sent for voiding, and the bill-invoice party check.
 */
@Service
public class DisposeOrderService {

    /** Redis key of the lock a bill holds while its approval runs. */
    public static final String LOCK_KEY = "in:disOrder:lock:";

    @Autowired
    private BillService billService;

    @Autowired
    private PreOrderService preOrderService;

    @Autowired
    private InvoiceMainService invoiceMainService;

    @Autowired
    private RedisUtils redisUtils;

    /** Approval passed: the bill is voided and its invoices are released. */
    public void auditPass(SalesbillEntity salesbill, String systemOrig, String handleRemark, String workflowId, String auditDate) {
        // The shared audit fields are built first. The voided status is added only on the pass
        // path, so a rejection never changes the bill status.
        JSONObject values = audit(AuditStatusEnum.PASS, systemOrig, handleRemark, workflowId, auditDate);
        values.put("status", StatusEnum.ALREADY_VOIDED.getCode());
        // The bill row is written by id. Pre-orders and invoices are then looked up by salesbill
        // number, which this update does not change.
        billService.updateSalesbillData(salesbill.getId(), values);
        // Only pre-orders in status 1 are deleted; links in any other status remain.
        preOrderService.selectPreOrdersBySalesbillNo(salesbill.getSalesbillNo(), new Integer[]{1})
                .forEach(preOrder -> preOrderService.deletePreOrderData(preOrder.getId()));
        // Each invoice still linked to the bill is released: its salesbill number is blanked, the
        // pre-order flag is set to not existing, and its allocation goes back to not matched.
        for (InvoiceMainEntity invoiceMain : invoiceMainService.getInvoiceMainList(salesbill.getSalesbillNo())) {
            JSONObject invoice = new JSONObject();
            // After this write, a lookup by the old salesbill number no longer returns the
            // invoice.
            invoice.put("salesbill_no", "");
            invoice.put("pre_order_exist", PreOrderExistEnum.NO_EXISTENT.getCode());
            invoice.put("invoice_allocation_status", InvoiceConfigurationStatusEnum.STAY_MATCHING.getCode());
            invoiceMainService.updateInvoiceMain(invoiceMain.getId(), invoice);
        }
    }

    /** Approval rejected: the bill stays as it was, with the rejection recorded. */
    public void auditNotPass(SalesbillEntity salesbill, String systemOrig, String handleRemark, String workflowId, String auditDate) {
        // Only the audit fields are written. Status, pre-orders and invoices are left as they are.
        billService.updateSalesbillData(salesbill.getId(), audit(AuditStatusEnum.REJECT, systemOrig, handleRemark, workflowId, auditDate));
    }

    /**
     * Builds the column map that both outcomes share. Any argument may be null and is stored as
     * given.
     */
    private JSONObject audit(AuditStatusEnum status, String systemOrig, String handleRemark, String workflowId, String auditDate) {
        JSONObject values = new JSONObject();
        values.put("audit_status", status.getCode());
        values.put("system_orig", systemOrig);
        values.put("handle_remark", handleRemark);
        values.put("workflow_id", workflowId);
        values.put("audit_date", auditDate);
        return values;
    }

    /** Frees the bill's approval lock; no bill, nothing to free. */
    public void releaseLock(SalesbillEntity salesbill) {
        // A null bill is ignored, so callers need no check before releasing.
        if (salesbill != null) {
            // For example, "in:disOrder:lock:" plus salesbill number "SB001" gives the key
            // "in:disOrder:lock:SB001".
            redisUtils.del(LOCK_KEY + salesbill.getSalesbillNo());
        }
    }

    /**
     * Checks that the invoice's seller and purchaser are the bill's. Returns the reason they are
     * not, or "" when they are.
     */
    public String checkInvoice(SalesbillEntity salesbill, InvoiceMainEntity invoiceMain, SalesBillDetailsEntity details) {
        // Objects.equals treats two null tax numbers as a match. The seller is checked before the
        // purchaser, so only the first mismatch is reported.
        if (!Objects.equals(salesbill.getSellerTaxNo(), invoiceMain.getSellerTaxNo())) {
            return "发票销方税号与单据不一致";
        }
        if (!Objects.equals(salesbill.getPurchaserTaxNo(), invoiceMain.getPurchaserTaxNo())) {
            return "发票购方税号与单据不一致";
        }
        // An empty result means both tax numbers match.
        return "";
    }
}
