/*
 * Holds one pushed ticket record as a mutable bean: bill and ticket codes, a params string, a
 * handling status, a push time, a retry count and exception text. Setters store values unchanged
 * and no field has a default, so every getter returns null until its setter is called.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

import java.util.Date;

public class EpmTicketRecordEntity extends BaseEntity {
    @Description("单据号")
    private String billCode;

    @Description("单证code")
    private String ticketCode;

    @Description("单证code")
    private String params;

    @Description("处理状态：0-待处理，1-已处理")
    private Integer handleStatus;

    @Description("推送时间")
    private Date pushTime;

    /**
     * Nullable Integer; getRetryCount() + 1 on a fresh record throws NullPointerException from
     * unboxing, so the count has to be set first.
     */
    @Description("重试次数")
    private Integer retryCount;

    @Description("异常信息")
    private String exceptionDetail;

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Integer getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(Integer handleStatus) {
        this.handleStatus = handleStatus;
    }

    public Date getPushTime() {
        return pushTime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object also change this
     * record's push time.
     */
    public void setPushTime(Date pushTime) {
        this.pushTime = pushTime;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public String getExceptionDetail() {
        return exceptionDetail;
    }

    public void setExceptionDetail(String exceptionDetail) {
        this.exceptionDetail = exceptionDetail;
    }
}
