/*
 * Carries invoice data as a plain Jackson-mapped bean, with a getter and setter for each field and
 * @JsonProperty names that match the field names. Because of @JsonInclude(NON_NULL), any field
 * left null is left out of the serialized JSON rather than written as null.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;

@ApiModel(description="全电关联交易发票Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssociatedTicketRequest {

    /**
     * 全量发票号码
     */
    @JsonProperty("invoiceNo")
    private String invoiceNo = null;

    /**
     * 全量发票代码
     */
    @JsonProperty("invoiceCode")
    private String invoiceCode = null;

    /**
     * Both download URLs are plain strings with no format check in this class; either may stay
     * null and is then omitted from the JSON output.
     */
    @JsonProperty("pdfDownloadUrl")
    private String pdfDownloadUrl;

    @JsonProperty("ofdDownloadUrl")
    private String ofdDownloadUrl;

    /**
     * 含税金额
     */
    @JsonProperty("amountWithTax")
    private BigDecimal amountWithTax;

    /**
     * 纸票开票日期
     */
    @JsonProperty("paperDrewDate")
    private String paperDrewDate;

    /**
     * 发票种类
     */
    @JsonProperty("invoiceType")
    private String invoiceType;

    private Long batchNo;


    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getPdfDownloadUrl() {
        return pdfDownloadUrl;
    }

    public void setPdfDownloadUrl(String pdfDownloadUrl) {
        this.pdfDownloadUrl = pdfDownloadUrl;
    }

    public String getOfdDownloadUrl() {
        return ofdDownloadUrl;
    }

    public void setOfdDownloadUrl(String ofdDownloadUrl) {
        this.ofdDownloadUrl = ofdDownloadUrl;
    }

    /**
     * The amount is kept as BigDecimal, so it passes through without floating-point rounding.
     */
    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public void setAmountWithTax(BigDecimal amountWithTax) {
        this.amountWithTax = amountWithTax;
    }

    /**
     * The date is held as text, so no date format is parsed or enforced here.
     */
    public String getPaperDrewDate() {
        return paperDrewDate;
    }

    public void setPaperDrewDate(String paperDrewDate) {
        this.paperDrewDate = paperDrewDate;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(Long batchNo) {
        this.batchNo = batchNo;
    }
}
