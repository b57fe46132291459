/*
 * Filter criteria for listing base ticket records: bill code, invoice number and code, invoice
 * types, and amount and invoice-date ranges, with Lombok generating accessors.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取基础票据信息列表
 */
@Data
public class GetBaseTicketListRequest extends BaseRequest {

    /**
     * 底单号
     */
    private String billCode;

    /*
     * 发票号
     */
    private String invoiceNo;

    /**
     * 发票代码
     */
    private String invoiceCode;

    /**
     * 发票类型
     */
    private List<String> invoiceTypes;

    /**
     * 金额
     */
    private String amountWithTaxStart;
    /**
     * Upper amount bound, a string like the lower one.
     */
    private String amountWithTaxEnd;

    /**
     * 开票日期
     */
    private Long invoiceDateStart;
    /**
     * Upper invoice-date bound, a Long like the start.
     */
    private Long invoiceDateEnd;
}
