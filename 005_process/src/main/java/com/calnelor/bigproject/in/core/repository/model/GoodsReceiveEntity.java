/*
 * Maps one goods_receive row with the same fields as LossTraceEntity. salesbillDetailsId is a
 * String, though detail ids are Long.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 明细入库期间 (entity goods_receive). */
@Data
public class GoodsReceiveEntity {
    private Long id;
    private String salesbillDetailsId;
    private String purchasingDocumentNumber;
    private String salesbillItemNo;
    private String itemCode;
    private String itemName;
    private String taxRate;
    private String currencyKey;
}
