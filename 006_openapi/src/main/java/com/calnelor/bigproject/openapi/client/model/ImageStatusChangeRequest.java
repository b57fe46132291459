/*
 * One invoice image event, identified by invoice number and code and by imageId.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 影像发票状态变更; type 1 无需退回, 2 删除. */
@Data
public class ImageStatusChangeRequest {
    private String invoiceNo;
    private String invoiceCode;
    private String imageId;
    private Integer type;
}
