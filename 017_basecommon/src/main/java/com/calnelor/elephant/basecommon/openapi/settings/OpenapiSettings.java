/*
 * Spring Boot binds the properties under the openapi.thrid prefix into this component through its
 * setters and hands it to beans that need these two URL strings. A key missing from configuration
 * leaves its field null.
 */
package com.calnelor.elephant.basecommon.openapi.settings;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("openapi.thrid")
public class OpenapiSettings {
    private String ticketInfoSyncUrl;
    private String billInvoiceSyncUrl;

    public String getTicketInfoSyncUrl() {
        return ticketInfoSyncUrl;
    }

    public void setTicketInfoSyncUrl(String ticketInfoSyncUrl) {
        this.ticketInfoSyncUrl = ticketInfoSyncUrl;
    }

    public String getBillInvoiceSyncUrl() {
        return billInvoiceSyncUrl;
    }

    public void setBillInvoiceSyncUrl(String billInvoiceSyncUrl) {
        this.billInvoiceSyncUrl = billInvoiceSyncUrl;
    }
}
