/*
 * Carries one business order as the business-order service sends it, with Lombok @Data generating
 * getters, setters, equals, hashCode and toString over every field listed here. No field has a
 * default, so whatever the service leaves out stays null, including the nested attribute objects
 * and the relatedInvoices list. BizOrderDeliveryData extends this class and adds the seller's and
 * buyer's tenant ids.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import java.util.List;

import lombok.Data;

/** A business order as the business-order service returns it; amounts are decimal strings. */
@Data
public class BizOrderV2VO {
    private Long bizOrderId;
    private String bizOrderNo;
    private String customerBizOrderCategory;
    private String source;
    private String taxInvoiceSource;
    private String invoiceType;
    private String pricingMethod;
    /**
     * The seller and the buyer each come as a group id, an id, a number, a name, a tax number, and
     * contact and bank details, in the same order for both sides.
     */
    private Long sellerGroupId;
    private Long sellerId;
    private String sellerNo;
    private String sellerName;
    private String sellerTaxNo;
    private String sellerTel;
    private String sellerAddress;
    private String sellerBankAccount;
    private String sellerBankName;
    private Long buyerGroupId;
    private Long buyerId;
    private String buyerNo;
    private String buyerName;
    private String buyerTaxNo;
    private String buyerTel;
    private String buyerAddress;
    private String buyerBankAccount;
    private String buyerBankName;
    /**
     * These amounts are strings, so they must be parsed, for example into BigDecimal, before any
     * sum or comparison. A plain string comparison orders "9.00" after "10.00".
     */
    private String amountWithTax;
    private String amountWithoutTax;
    private String taxAmount;
    private String alreadyMakeAmountWithTax;
    private String alreadyMakeAmountWithoutTax;
    private String alreadyMakeAmountTaxAmount;
    private String outerDiscountWithTax;
    private String outerDiscountWithoutTax;
    private String innerDiscountWithTax;
    private String innerDiscountWithoutTax;
    private String outerPrepayAmountWithTax;
    private String outerPrepayAmountWithoutTax;
    private String innerPrepayAmountWithTax;
    private String innerPrepayAmountWithoutTax;
    private String modifyMark;
    private String issuedStatus;
    private String status;
    private String remark;
    private String originalInvoiceNo;
    private String originalInvoiceCode;
    private String originalInvoiceType;
    private String originalDateIssued;
    private String redLetterNumber;
    private BusinessAttrsV2 businessAttrs;
    private ExtendedAttrsV2 extendedAttrs;
    private List<RelatedInvoiceDTO> relatedInvoices;
    private String cooperateFlag;
    /**
     * The create and update times are also plain strings, and nothing here parses or checks them.
     */
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
