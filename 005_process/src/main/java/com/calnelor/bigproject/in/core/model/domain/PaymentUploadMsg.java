package com.calnelor.bigproject.in.core.model.domain;

import lombok.Data;

/** 付款状态消息 (queue in.paymentUploadQueue); json holds the uploaded list. */
@Data
public class PaymentUploadMsg {
    /**
     * Only salesbillNo comes in; the tax numbers are added from the stored bill.
     */
    private String salesbillNo;
    private String purchaserTaxNo;
    private String sellerTaxNo;
    private String json;
}
