/*
 * Request data for fetching an invoice voucher, identified by invoice code, invoice number and
 * serial number; Lombok generates accessors and a builder.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.taxware;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VoucherRequest {
    /**
     * 发票代码
     */
    private String invoiceCode;
    /**
     * 发票号码
     */
    private String invoiceNo;
    /**
     * 流水号
     */
    private String serialNo;
    /**
     * 签名类型
     */
    private String signatureType;
    /**
     * 版式枚举 InvoicePage(底票) FullPage(版式文件)
     */
    private String pageType;

    /**
     * Constant names match the pageType values, but pageType is a plain String, so name() gives
     * the text to set.
     */
    public enum PageType {
        /**
         * 底票
         */
        InvoicePage,
        /**
         * 版式文件
         */
        FullPage
    }
}
