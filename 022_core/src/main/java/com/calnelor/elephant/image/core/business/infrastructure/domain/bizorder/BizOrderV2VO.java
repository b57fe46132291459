package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;

/** A business order as the business-order service returns it; amounts are decimal strings. */
@Data
public class BizOrderV2VO {
    private String bizOrderNo;
    private String customerBizOrderCategory;
    private String source;
    private String buyerNo;
    private String buyerName;
    private String buyerTaxNo;
    private String sellerName;
    private String sellerTaxNo;
    private String amountWithTax;
    private String amountWithoutTax;
    private String taxAmount;
    private String issuedStatus;
    private String status;
    private String remark;
    private String createUser;
}
