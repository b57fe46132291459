/*
 * One uploaded bill line. Amounts and rate stay strings, and the adjustment, goods-receipt and
 * loss-trace lists hold untyped JSON objects, so their contents are not checked at binding.
 */
package com.calnelor.bigproject.openapi.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/** 结算单明细 with its adjustment amounts, goods receipts and loss traces. */
@Data
public class SalesBillDetails {
    private String salesbillNo;
    private String salesbillItemNo;
    private String purchasingDocumentNumber;
    private String itemCode;
    private String itemName;
    private String taxRate;
    private String amountWithTax;
    private String innerDiscountWithTax;
    private String currencyKey;
    private String settlementCurrency;
    private List<JSONObject> adjustmentAmount;
    private List<JSONObject> goodsReceive;
    private List<JSONObject> lossTrace;
}
