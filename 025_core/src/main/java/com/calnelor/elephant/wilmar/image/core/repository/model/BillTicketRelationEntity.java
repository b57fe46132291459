/*
 * Holds one bill-to-ticket relation row as a plain mutable bean on top of BaseEntity: tenant, bill
 * code, ticket id and code, a repeat tag and its user name, a scan time and a batch number. Every
 * setter stores its argument as given, with no checks or trimming.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

import java.util.Date;

public class BillTicketRelationEntity extends BaseEntity {
    @Description("租户ID")
    private Long tenant;

    @Description("单据号")
    private String billCode;

    @Description("子单证ID")
    private Long ticketId;

    @Description("单证code")
    private String ticketCode;

    @Description("单证重复标识")
    private String repeatTag;

    @Description("重复使用人")
    private String repeatUserName;

    /**
     * Starts as new Date(0), the epoch instant, rather than null, but setScanCreateTime can still
     * store null; the getter returns this same mutable Date object, so changes made to it change
     * this entity.
     */
    @Description("扫描时间")
    private Date scanCreateTime = new Date(0);
    @Description("批次号")
    private String BatchNo = "";

    public String getBatchNo() {
        return BatchNo;
    }

    public void setBatchNo(String batchNo) {
        BatchNo = batchNo;
    }

    public Date getScanCreateTime() {
        return scanCreateTime;
    }

    public void setScanCreateTime(Date scanCreateTime) {
        this.scanCreateTime = scanCreateTime;
    }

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

    public String getRepeatTag() {
        return repeatTag;
    }

    public void setRepeatTag(String repeatTag) {
        this.repeatTag = repeatTag;
    }

    public String getRepeatUserName() {
        return repeatUserName;
    }

    public void setRepeatUserName(String repeatUserName) {
        this.repeatUserName = repeatUserName;
    }
}
