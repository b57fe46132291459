package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 单据记账状态; status C needs no postingDate (yyyyMMdd). */
@Data
public class UploadBillPostingStatusRequest {
    private String salesbillNo;
    private String status;
    private String postingDate;
    private String purchaseOrderItem;
    /**
     * Sent on as purchaseOrderItem; status C needs no postingDate.
     */
    private String purchaseNo;
}
