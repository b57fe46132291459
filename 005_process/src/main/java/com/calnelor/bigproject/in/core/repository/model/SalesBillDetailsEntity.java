/*
 * Maps one salesbill_details row. salesbillNo ties it to its bill, and currencyKey and
 * settlementCurrency are kept side by side.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 结算单明细 (entity salesbill_details). */
@Data
public class SalesBillDetailsEntity {
    private Long id;
    private String salesbillNo;
    private String salesbillItemNo;
    private String purchasingDocumentNumber;
    private String currencyKey;
    private String settlementCurrency;
}
