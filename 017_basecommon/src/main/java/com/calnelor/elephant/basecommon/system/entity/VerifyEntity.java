/*
 * Mutable Lombok holder; amounts and the drawing date are kept as strings, so no parsing happens
 * here.
 */
package com.calnelor.elephant.basecommon.system.entity;

import lombok.Data;

/**
 * 发票验真要素
 */
@Data
public class VerifyEntity {

    private String invoiceCode;
    private String invoiceNo;
    private String paperDrewDate;
    private String amountWithoutTax;
    private String amountWithTax;
    private String checkCode;
    private String sellerTaxNo;
}
