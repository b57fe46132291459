package com.calnelor.elephant.image.client.model;

import java.math.BigDecimal;

import lombok.Data;

/** A ticket of an image's detail: its id, image, invoice keys, amounts, check results and labels. */
@Data
public class TicketDTO {
    private Long id;
    private String ticketCode;
    private Long imageId;
    private String billCode;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private BigDecimal amountWithTax;
    private BigDecimal amountWithoutTax;
    private BigDecimal taxAmount;
    private Integer checkStatus;
    private Integer exceptionStatus;
    private String exceptionInfo;
    private Integer warningStatus;
    private String warningInfo;
    private String ticketLabel;
}
