/*
 * Unlinks invoices from their sales bills. The id list is checked first. Each invoice is then
 * loaded, and every one in normal, red or invalid status gets queued for a reset that clears its
 * bill number and abnormal fields and sets allocation back to waiting for matching. All resets are
 * written in one transactional call. Only when that call returns a Right value are bill dis-match
 * uploads and bill change messages sent. The result is ok, or failed with the Left value appended.
 */
package com.calnelor.bigproject.in.controller.disorder.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.bigproject.in.client.model.ComplateDisOrderRequest;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.disorder.DisposeOrderService;
import com.calnelor.bigproject.in.core.domain.disorder.MsgService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceAbnormalSignEnum;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceConfigurationStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceStatusEnum;
import com.calnelor.bigproject.in.core.repository.model.InvoiceMainEntity;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.control.Either;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CancelSaveOrderRelationProcess extends AbstractApiProcess<ComplateDisOrderRequest, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(CancelSaveOrderRelationProcess.class);

    @Autowired
    private EntityService entityService;
    @Autowired
    private ContextService contextService;
    @Autowired
    private DisposeOrderService disposeOrderService;
    @Autowired
    private InvoiceMainService invoiceMainService;
    @Autowired
    private MsgService msgService;
    @Autowired
    private BillService billService;

    @Override
    protected void check(ComplateDisOrderRequest param) throws ValidationException {
        super.check(param);
        // An empty id list is rejected here, before any lookup. getComplateDisOrderData() is
        // dereferenced without a null test.
        if (ValidatorUtil.isEmpty(param.getComplateDisOrderData().getInvoicePrimaryIds())) {
            throw new ValidationException("发票主键id【invoicePrimaryIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ComplateDisOrderRequest param) throws RuntimeException {
        List<String> invoicePrimaryIds = param.getComplateDisOrderData().getInvoicePrimaryIds();
        InvoiceMainEntity invoiceMainEntity = null;
        // The bill numbers of all reset invoices are collected, so the upload and the message
        // below cover each of those bills.
        Set<String> salesBillNos = new LinkedHashSet<>();
        Map<Long, JSONObject> jsonObjectMap = Maps.newHashMap();
        // One JSONObject is built once and stored as the value for every qualifying id, so each
        // invoice gets the same field set.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("salesbill_no", "");
        jsonObj.put("invoice_allocation_status",  InvoiceConfigurationStatusEnum.STAY_MATCHING.getCode());
        jsonObj.put("invoice_abnormal_reason", "");
        jsonObj.put("invoice_abnormal_sign", InvoiceAbnormalSignEnum.NORMAL.getCode());
        for (String invoicePrimaryId : invoicePrimaryIds) {
            // Long.valueOf throws NumberFormatException on a non-numeric id. This happens before
            // the transaction starts, so nothing is written for any id.
            invoiceMainEntity = invoiceMainService.selectInvoiceMainById(Long.valueOf(invoicePrimaryId));
            // Only invoices in normal, red or invalid status are reset; others are skipped.
            if (InvoiceStatusEnum.NORMAL.getCode().intValue() == invoiceMainEntity.getStatus().intValue() ||
                    InvoiceStatusEnum.RED.getCode().intValue() == invoiceMainEntity.getStatus().intValue() ||
                    InvoiceStatusEnum.INVALID.getCode().intValue() == invoiceMainEntity.getStatus().intValue()) {
                // Keyed by invoice id, so a duplicated id in the request yields one update entry.
                // The bill set also drops duplicates and keeps first-seen order.
                jsonObjectMap.put(Long.valueOf(invoicePrimaryId), jsonObj);
                salesBillNos.add(invoiceMainEntity.getSalesbillNo());
            }
        }
        // The update runs inside the entity service transaction. Success is read from the returned
        // Either rather than from an exception.
        Either<String,Object> objects = entityService.transactionalExecute(() -> {
            try {
                invoiceMainService.updateInvoiceMainDatas(jsonObjectMap);
                return null;
            } catch (Exception e1) {
                logger.error("cancelSaveOrderRelationProcess exception:{}",e1);
                // Rethrown after logging so the failed update is not reported as success.
                throw e1;
            }
        });
        if(objects.isRight()){
            for (String billNo : salesBillNos) {
                // Each bill's upload has its own try, so one failing bill is logged and the
                // remaining bills are still uploaded.
                try{
                    String errMsg = billService.uploadBillDisMatch(billNo);
                    if (StringUtils.isNotBlank(errMsg)){
                    }
                }catch (Exception e){
                    logger.error("uploadBillDisMatch "+ billNo, e);
                }
            }
            //发送订单取消关联消息
            if (ValidatorUtil.isNotEmpty(jsonObjectMap)) {
                for (String billNo : salesBillNos) {
                    msgService.sendSalesbillChangeMsg(billNo);
                }
            }
            return CommonResponse.ok("操作成功.");
        }
        // The Left value from the transactional call is appended to the failure message.
        return CommonResponse.failed("操作异常："+objects.getLeft());
    }
}
