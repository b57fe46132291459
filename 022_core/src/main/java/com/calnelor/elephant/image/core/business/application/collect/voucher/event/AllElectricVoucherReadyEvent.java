/*
 * Spring application event that carries an invoice number and an image URL. Both values are set
 * once in the constructor and only read through getters. The source object goes to
 * ApplicationEvent.
 */
package com.calnelor.elephant.image.core.business.application.collect.voucher.event;

import org.springframework.context.ApplicationEvent;

public class AllElectricVoucherReadyEvent extends ApplicationEvent {

    private String invoiceNo;
    private String imageUrl;

    public AllElectricVoucherReadyEvent(Object source, String invoiceNo, String imageUrl) {
        super(source);
        this.invoiceNo = invoiceNo;
        this.imageUrl = imageUrl;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
