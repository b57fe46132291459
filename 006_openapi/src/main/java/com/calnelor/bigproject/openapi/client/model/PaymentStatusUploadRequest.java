/*
 * One paymentStatusUpload entry, naming the bill by number only.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 付款状态. */
@Data
public class PaymentStatusUploadRequest {
    private String salesbillNo;
}
