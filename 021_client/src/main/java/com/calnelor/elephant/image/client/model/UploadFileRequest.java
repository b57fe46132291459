package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An electronic ticket's source file (pdf or ofd, by URL) with the ticket's own data.
 */
@Data
public class UploadFileRequest extends BaseRequest {
    private String fileUrl;
    private String fileType;
    /**
     * systemOrig is an Integer here but a String in UploadRequest, so moving it between them needs
     * conversion.
     */
    private Integer systemOrig;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceType;
    private BigDecimal amountWithTax;
    private String paperDrewDate;
}
