/*
 * Request for one invoice's bookkeeping status, with the same fields as
 * BookkeepingStatusChangeMsg.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 发票记账状态; postingDate yyyyMMdd, required for status A. */
@Data
public class BookkeepingStatusChangeRequest {
    private String invoiceCategory;
    private String invoiceCode;
    private String invoiceNo;
    private String postingDate;
    private String sellerNo;
    private String status;
    private String purchaserNo;
}
