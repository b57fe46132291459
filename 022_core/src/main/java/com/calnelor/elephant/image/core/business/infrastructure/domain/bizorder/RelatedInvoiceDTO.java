/*
 * Carries one invoice tied to a business order as a flat, serializable record, with two nested
 * record types for its line items and its recognized image files. Lombok generates the accessors,
 * equality, string form and both constructors, so the class holds data only and checks nothing.
 * Every scalar field is a String, and the list and map fields start as null until a caller sets
 * them.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes every field in declaration order, so adding, removing
 * or reordering a field changes its parameter list and breaks positional callers; equals and
 * hashCode also compare the nested lists and the map.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RelatedInvoiceDTO implements Serializable {

    private String bizOrderNo;
    private String invoiceCode;
    private String invoiceNo;
    private String allElectricInvoiceNo;
    private String imageId;
    private String invoiceColor;
    private String invoiceSource;
    private String machineCode;
    private String dateIssued;
    private String checkCode;
    private String cipherText;
    private String invoiceKind;
    private String sellerName;
    private String sellerTaxNo;
    private String sellerAddressTel;
    private String sellerBankInfo;
    private String buyerName;
    private String buyerTaxNo;
    private String buyerAddressTel;
    private String buyerBankInfo;
    /**
     * Money amounts and the tax rate are kept as text with no parsing or format check, so callers
     * must convert them and handle null or empty values themselves.
     */
    private String amountWithTax;
    private String amountWithoutTax;
    private String taxAmount;
    private String taxRate;
    private String reviewer;
    private String payee;
    private String issuer;
    private String remark;
    private String originalInvoiceNo;
    private String originalInvoiceCode;
    private String specialType;
    private String saleListFileFlag;
    private String verifyStatus;
    private String verifyTime;
    private String verifyUserName;
    private String verifyNumber;
    private String verifyRemark;
    private String authStyle;
    private String authUse;
    private String authRemark;
    private String authStatus;
    private String effectiveTaxAmount;
    private String noAuthReason;
    private String authTaxPeriod;
    private String elConfirmDate;
    private String invoiceStyleType;
    private String elSyncTime;
    private String elSyncFlag;
    private String matchStatus;
    private String matchAmount;
    private String status;
    private String retreatStatus;
    private String retreatRemark;
    private String complianceStatus;
    private String signForStatus;
    private String signForTime;
    private String chargeUpStatus;
    private String chargeUpPeriod;
    private String chargeUpNo;
    private String paymentDate;
    private String turnOutStatus;
    private String turnOutAmount;
    private String turnOutPeriod;
    private String auditStatus;
    private String auditName;
    private String auditTime;
    private String turnOutType;
    private String agentIssuedFlag;
    private String agentIssuedName;
    private String agentIssuedTaxNo;
    private String createUser;
    private String updateUser;

    private String recognizeStatus;

    /**
     * Not initialised, so an instance built with the no-args constructor has null here rather than
     * an empty list.
     */
    private List<InvoiceRecognition> recognitions;

    /**
     * Free key-value pairs beyond the fixed fields; also null by default and copied into equality
     * like any other field.
     */
    private Map<String, String> extendedAttrs;

    private List<RelatedInvoiceDetailDTO> invoiceDetails;

    /**
     * Static nested, so line items are created without an outer instance, and Serializable so the
     * outer object's list can serialize with it.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class RelatedInvoiceDetailDTO implements Serializable {
        private String itemCode;
        private String itemName;
        private String specifications;
        private String unit;
        private String quantity;
        private String unitPrice;
        private String amountWithTax;
        private String amountWithoutTax;
        private String taxAmount;
        private String taxRate;
        private String deduction;
        private String taxPre;
        private String taxPreCon;
        private String zeroTax;
    }

    /**
     * Also Serializable for the same reason; one entry per image file linked to the invoice.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class InvoiceRecognition implements Serializable {
        private String invoiceImageUrl;
        private String invoiceSheet;
        private String fileOrigin;
        private String fileType;
        private String fileSuffix;
    }
}
