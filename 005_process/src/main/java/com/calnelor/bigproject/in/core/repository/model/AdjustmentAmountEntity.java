/*
 * Maps one adjustment_amount row. salesbillDetailsId is a String here, while
 * SalesBillDetailsEntity ids are Long.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 明细调整金额 (entity adjustment_amount). */
@Data
public class AdjustmentAmountEntity {
    private Long id;
    private String salesbillDetailsId;
    private String purchasingDocumentNumber;
    private String salesbillItemNo;
    private String itemCode;
    private String itemName;
    private String currencyKey;
}
