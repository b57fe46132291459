/*
 * Holds one back-log row: the bill, invoice and image that were returned, the return's type,
 * reason, remark, user and time, plus the scan batch and scan time, the organisation and the
 * ticket type. The common columns come from BaseEntity. The fields here have hand-written
 * accessors, and the Description annotations label each field.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

import java.util.Date;

public class BackLogEntity extends BaseEntity {

    @Description("业务单号")
    private String billCode;

    @Description("发票号码")
    private String invoiceNo;

    @Description("发票代码")
    private String invoiceCode;

    /**
     * This is the image's numeric id, and it stays null until it is set.
     */
    @Description("影像id")
    private Long imageId;

    /**
     * The return type's name (or its check description for check bills) as text; a null here
     * means no type was recorded.
     */
    @Description("退回状态")
    private String returnType;

    /**
     * Stored as the reason's name, while returnHandleReason below is free text; the two are separate
     * fields and setting one does not change the other.
     */
    @Description("退回原因")
    private String returnReason;

    /**
     * This is a field of its own, separate from BaseEntity's tenantId. setTenant leaves tenantId
     * unchanged, and the reverse is also true.
     */
    @Description("租户ID")
    private Long tenant;

    @Description("退回备注")
    private String returnRemark;

    @Description("退回人ID")
    private Long returnUserId;

    @Description("退回人姓名")
    private String returnUserName;

    @Description("单据业务类型")
    private String billEntityCode;

    /**
     * returnTime and scanTime are independent dates; nothing here checks that one comes before the
     * other.
     */
    @Description("退回时间")
    private Date returnTime;

    @Description("扫描批次号")
    private String batchNo;

    @Description("备注")
    private String remark;

    /**
     * The organisation id is a Long that nothing here checks or fills in.
     */
    @Description("所属组织ID")
    private Long orgId;

    @Description("扫描时间")
    private Date scanTime;

    @Description("发票类型")
    private String ticketType;

    @Description("退回处理原因")
    private String returnHandleReason;

    /**
     * Every accessor below only reads or writes its field, with no check and no default, so any
     * field can hold null.
     */
    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getReturnReason() {
        return returnReason;
    }

    public void setReturnReason(String returnReason) {
        this.returnReason = returnReason;
    }

    public String getReturnRemark() {
        return returnRemark;
    }

    public void setReturnRemark(String returnRemark) {
        this.returnRemark = returnRemark;
    }

    public Long getReturnUserId() {
        return returnUserId;
    }

    public void setReturnUserId(Long returnUserId) {
        this.returnUserId = returnUserId;
    }

    public String getReturnUserName() {
        return returnUserName;
    }

    public void setReturnUserName(String returnUserName) {
        this.returnUserName = returnUserName;
    }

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

    public String getBillEntityCode() {
        return billEntityCode;
    }

    public void setBillEntityCode(String billEntityCode) {
        this.billEntityCode = billEntityCode;
    }

    /**
     * The Date object itself is returned and stored, not a copy. Changing it afterwards changes
     * this entity, and the same holds for scanTime.
     */
    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getScanTime() {
        return scanTime;
    }

    public void setScanTime(Date scanTime) {
        this.scanTime = scanTime;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getReturnHandleReason() {
        return returnHandleReason;
    }

    public void setReturnHandleReason(String returnHandleReason) {
        this.returnHandleReason = returnHandleReason;
    }


    /**
     * These accessors touch only tenant; use getTenantId from BaseEntity when the common tenant
     * column is meant.
     */
    public Long getTenant() {
        return tenant;
    }

    public void setTenant(Long tenant) {
        this.tenant = tenant;
    }
}
