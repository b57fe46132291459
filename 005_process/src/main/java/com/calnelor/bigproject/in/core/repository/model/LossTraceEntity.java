/*
 * Maps one loss_trace row with the same fields as GoodsReceiveEntity. salesbillDetailsId is a
 * String, though detail ids are Long.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 明细损耗追溯 (entity loss_trace). */
@Data
public class LossTraceEntity {
    private Long id;
    private String salesbillDetailsId;
    private String purchasingDocumentNumber;
    private String salesbillItemNo;
    private String itemCode;
    private String itemName;
    private String taxRate;
    private String currencyKey;
}
