/*
 * Carries one invoice's bookkeeping status to the queue, with the same fields as
 * BookkeepingStatusChangeRequest, all kept as strings.
 */
package com.calnelor.bigproject.in.core.model.domain;

import lombok.Data;

/** 发票记账状态消息 (queue in.bookkeepingStateQueue). */
@Data
public class BookkeepingStatusChangeMsg {
    private String invoiceCategory;
    private String invoiceCode;
    private String invoiceNo;
    private String postingDate;
    private String sellerNo;
    private String status;
    private String purchaserNo;
}
