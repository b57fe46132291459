/*
 * Holds one bill-to-ticket reuse row as a plain mutable bean extending BaseEntity, identified by
 * tenant, bill code and ticket id or code, plus a reuse tag and the user name tied to it. No field
 * has a default, so every getter returns null until its setter runs, and each setter stores its
 * argument as given without validation.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

public class BillTicketReuseEntity extends BaseEntity {
    @Description("租户ID")
    private Long tenant;

    @Description("单据号")
    private String billCode;

    @Description("子单证ID")
    private Long ticketId;

    @Description("单证code")
    private String ticketCode;

    /**
     * Kept as free text; nothing here limits which tag values are allowed.
     */
    @Description("单证复用标识")
    private String reuseTag;

    @Description("复用使用人")
    private String reuseUserName;

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public Long getTenant() {
        return tenant;
    }

    public void setTenant(Long tenant) {
        this.tenant = tenant;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public String getReuseTag() {
        return reuseTag;
    }

    public void setReuseTag(String reuseTag) {
        this.reuseTag = reuseTag;
    }

    public String getReuseUserName() {
        return reuseUserName;
    }

    public void setReuseUserName(String reuseUserName) {
        this.reuseUserName = reuseUserName;
    }
}
