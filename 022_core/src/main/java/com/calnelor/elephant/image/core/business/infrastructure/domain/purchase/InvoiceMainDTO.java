package com.calnelor.elephant.image.core.business.infrastructure.domain.purchase;

import lombok.Data;

/**
 * The purchase side's record of an invoice: its number and kind, the system it came from, who
 * recognised it and when, its recognition and verification state and the business order it is on.
 */
@Data
public class InvoiceMainDTO {
    private String recogStatus;
    private String verifyStatus;
    private String bizOrderNo;
    private String invoiceNo;
    private String invoiceKind;
    private String systemSource;
    private String recogUserName;
    /**
     * recogTime is text, not a date, and nothing here parses it.
     */
    private String recogTime;
}
