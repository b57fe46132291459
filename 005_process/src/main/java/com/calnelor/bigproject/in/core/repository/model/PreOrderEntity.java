/*
 * Maps one pre_order row, linking an invoice, by number and code, to a bill number.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 预配单关系: 发票与结算单 (entity pre_order). */
@Data
public class PreOrderEntity {
    private Long id;
    private String invoiceNo;
    private String invoiceCode;
    private String salesbillNo;
    private Integer status;
    private Integer dataSources;
}
