/*
 * Pairs a ticket code with the address of its viewable attachment.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;

public class TicketAttachment implements Serializable {
    /**
     * Both values start null, and the accessors do no checks.
     */
    private String ticketCode;//对应入参中的发票代码
    private String imageUrl;//可查看附件的地址

    public String getTicketCode() {
        return ticketCode;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
