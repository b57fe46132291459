/*
 * Reads and writes sales bill records and their related rows through one generic repository
 * addressed by table name, and queues a bill for upload. Lookup by bill number serves both direct
 * lookups and approvals. The adjustment amount, goods receipt and loss trace inserts each create
 * one row per list element. uploadBillDisMatch reads the bill and its details, packs them into one
 * JSON payload and sends it along with key bill fields.
 */
package com.calnelor.bigproject.in.core.domain.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.salesbilldetails.SalesBillDetailsService;
import com.calnelor.bigproject.in.core.model.domain.UploadBillMsg;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.AdjustmentAmountEntity;
import com.calnelor.bigproject.in.core.repository.model.GoodsReceiveEntity;
import com.calnelor.bigproject.in.core.repository.model.LossTraceEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 结算单 with its details and their adjustment amounts, goods receipts and loss traces.
 */
@Service
public class BillService {

    @Autowired
    private InEntityRepository repository;

    @Autowired
    private SalesBillDetailsService salesBillDetailsService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    public SalesbillEntity selectSalesbillBySalesbillNo(String salesbillNo) {
        // Finds the single salesbill row whose salesbill_no column equals the given number.
        return repository.one("salesbill", SalesbillEntity.class, "salesbill_no", salesbillNo);
    }

    /**
     * The bill an approval names. A bill goes to approval by its number alone (in.disOrderQueue
     * carries only that), and that number is the approval's business id.
     */
    public SalesbillEntity selectSalesbillByBusinessId(String businessId) {
        return selectSalesbillBySalesbillNo(businessId);
    }

    public Long insertSalesbillData(JSONObject salesbill) {
        // Passes the JSON object to the repository as the new row for the salesbill table and
        // returns the Long the repository gives back.
        return repository.create("salesbill", salesbill);
    }

    public int updateSalesbillData(Long id, JSONObject values) {
        return repository.update("salesbill", id, values);
    }

    public Long insertSalesBillDetails(JSONObject details) {
        return repository.create("salesbill_details", details);
    }

    public void insertAdjustmentAmountData(List<AdjustmentAmountEntity> rows) {
        // Each element goes to the repository on its own call, in list order; an empty list writes
        // nothing.
        rows.forEach(row -> repository.create("adjustment_amount", row));
    }

    public void insertGoodsReceiveData(List<GoodsReceiveEntity> rows) {
        rows.forEach(row -> repository.create("goods_receive", row));
    }

    public void insertLossTraceData(List<LossTraceEntity> rows) {
        rows.forEach(row -> repository.create("loss_trace", row));
    }

    /**
     * Uploads the bill, after its invoices were taken off it, to the platform through
     * in.uploadBillQueue. Returns the reason when it cannot, else null.
     */
    public String uploadBillDisMatch(String salesbillNo) {
        SalesbillEntity salesbill = selectSalesbillBySalesbillNo(salesbillNo);
        // A missing bill yields a message ending in the number and nothing is sent, so a non-null
        // result means no upload happened.
        if (salesbill == null) {
            return "单据不存在,单据号:" + salesbillNo;
        }
        JSONObject json = new JSONObject();
        // The payload holds two keys: salesBillMain for the bill and salesBillDetails for its
        // detail rows.
        json.put("salesBillMain", JSON.toJSON(salesbill));
        json.put("salesBillDetails", JSON.toJSON(salesBillDetailsService.getSalesBillDetailsToSalesBillNo(salesbillNo)));
        UploadBillMsg msg = new UploadBillMsg();
        msg.setSalesbillNo(salesbillNo);
        // Status, bill type and seller tax number come from the same bill object serialized above,
        // so they match salesBillMain in the payload.
        msg.setStatus(salesbill.getStatus());
        msg.setSalesbillType(salesbill.getSalesbillType());
        msg.setSellerTaxNo(salesbill.getSellerTaxNo());
        msg.setJson(json.toJSONString());
        rabbitmqUtils.sendByDirectExchange("in.uploadBillQueue", msg);
        // Null is returned once the send call returns, marking the upload as queued.
        return null;
    }
}
