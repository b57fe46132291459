package com.calnelor.elephant.wilmar.image.core.domain.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;

import java.util.List;

/**
 * 发票重新上传
 */
public interface BillReuploadService {

    /**
     * 单据（各类型）重传
     */
    void billReupload(Long tenantId, String entityCode,
                      List<String> billIds, Long operationUserId, String operationUserName, String remark);

    /**
     * 重传MK
     */
    void myTicketReupload(Long tenantId, String billCode, Long masterImageId, String remark);

    /**
     * myTicketSendSap
     */
    void myTicketSendSap(Long tenantId, List<Long> billCodes, String operationUserName);

    /**
     * myTicketElectronicInvoiceSendSap
     */
    void myTicketElectronicInvoiceSendSap(Long tenantId, JSONObject baseBillDetail);

    /**
     * myTicketFormTicketSendSap
     */
    void myTicketFormTicketSendSap(Long tenantId, JSONObject baseBillDetail);

    /**
     * sendSharePointByBill
     */
    void sendSharePointByBill(Long tenantId, String billEntityCode, BaseBillEntity billData, List<String> operationLogIds, BillOperationLogEntity billOperationLogEntity);

    /**
     * sendMK
     */
    void sendMK(Long tenantId, String billEntityCode, List<String> operationLogIds, BillOperationLogEntity billOperationLogEntity);

    /**
     * bankTicketSendSap
     */
    void bankTicketSendSap(Long tenantId, JSONObject baseBillDetail);
}
