/*
 * Lombok @Data holder of invoice codes, tax numbers, a group id, integer status codes and a nested
 * paging-and-sorting block.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.purchase;

import lombok.Data;

@Data
public class InvoiceRequest {
    private Integer authStatus;
    private Integer chargeUpStatus;
    private String groupId;
    private String invoiceCode;
    private String invoiceNo;
    private PageInfoDTO pageInfo;
    /**
     * Date is held as plain text; nothing here parses or validates it.
     */
    private String paperDrewDate;
    private String purchaserTaxNo;
    private String sellerTaxNo;
    private Integer verifyStatus;

    @Data
    public static class PageInfoDTO {
        /**
         * Sort direction is a String, not a boolean.
         */
        private String isAsc;
        private String orderByColumn;
        private Integer pageNum;
        private Integer pageSize;
    }
}
