/*
 * Carries the filter and data fields for a ticket attachment record as a mutable bean, with one
 * private field per column, a plain getter and setter for each, and a Chinese @Description label
 * on every field. Because it extends PageRequest, an instance can be passed to methods that take a
 * PageRequest, such as the mapper-style selectByEntity queries. The create and update audit fields
 * also carry @NoCompare, while the business fields do not. The accessors hold no logic, so each
 * field starts as null and stays null until a setter is called.
 */
package com.calnelor.elephant.image.core.domain.ticket.request;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.NoCompare;
import com.calnelor.elephant.basecommon.process.request.PageRequest;

import java.util.Date;

/**
 * Every field is a boxed type, so any of them may be null. Callers that read the numeric status or
 * id fields into primitives must check for null first, or unboxing throws NullPointerException.
 */
public class TicketAttachmentRequest extends PageRequest {
    @Description(value = "自增主键")
    private Long ticketDataId;

    /**
     * Typed as a free String, so nothing in this class limits which ticket types may be set.
     */
    @Description(value = "单证类型")
    private String ticketDataType;

    /**
     * 租户id
     */
    @Description(value = "租户ID")
    private Long tenantId;

    /**
     * 影像id
     */
    @Description(value = "影像ID")
    private Long imageId;

    /**
     * 业务单号
     */
    @Description(value = "业务单号")
    private String billCode;

    /**
     * 扫描批次号
     */
    @Description(value = "扫描批次号")
    private String batchNo;

    /**
     * 预警状态
     */
    @Description(value = "预警状态")
    private Integer warningStatus;

    /**
     * 预警信息
     */
    @Description(value = "预警信息")
    private String warningInfo;

    /**
     * 异常状态
     */
    @Description(value = "异常状态")
    private Integer exceptionStatus;

    /**
     * 异常信息
     */
    @Description(value = "异常信息")
    private String exceptionInfo;

    /**
     * 验真状态
     */
    @Description(value = "验真状态")
    private Integer checkStatus;

    /**
     * 验真备注
     */
    @Description(value = "验真备注")
    private String checkRemark;

    /**
     * 验真任务id
     */
    @Description(value = "验真任务ID")
    private String checkTaskId;

    /**
     * 验真请求时间
     */
    @Description(value = "验真请求时间")
    private Date checkRequestTime;

    /**
     * 验真返回时间
     */
    @Description(value = "验真返回时间")
    private Date checkResponseTime;

    /**
     * 验真人ID
     */
    @Description(value = "验真人ID")
    private Long checkUserId;

    /**
     * 验真人姓名
     */
    @Description(value = "验真人姓名")
    private String checkUserName;

    /**
     * 是否已挂接
     */
    @Description(value = "是否已挂接")
    private Integer isHooked;

    /**
     * 创建时间
     */
    @Description(value = "创建时间")
    @NoCompare
    private Date createTime;

    /**
     * 创建人ID
     */
    @NoCompare
    @Description(value = "创建人ID")
    private Long createUserId;

    /**
     * 创建人姓名
     */
    @NoCompare
    @Description(value = "创建人姓名")
    private String createUserName;

    /**
     * 更新时间
     */
    @NoCompare
    @Description(value = "更新时间")
    private Date updateTime;

    /**
     * 更新人ID
     */
    @NoCompare
    @Description(value = "更新人ID")
    private Long updateUserId;

    /**
     * 更新人姓名
     */
    @NoCompare
    @Description(value = "更新人姓名")
    private String updateUserName;

    /**
     * 上传时间
     */
    @Description(value = "上传时间")
    private Date ticketCreateTime;

    /**
     * 附件名称
     */
    @Description(value = "附件名称")
    private String attachmentName;

    public Long getTicketDataId() {
        return ticketDataId;
    }

    public void setTicketDataId(Long ticketDataId) {
        this.ticketDataId = ticketDataId;
    }

    public String getTicketDataType() {
        return ticketDataType;
    }

    public void setTicketDataType(String ticketDataType) {
        this.ticketDataType = ticketDataType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * Returns the boxed status exactly as stored. Null means no status was set, which is different
     * from any numeric code.
     */
    public Integer getWarningStatus() {
        return warningStatus;
    }

    /**
     * Accepts any Integer, including null. No range or set of codes is checked here.
     */
    public void setWarningStatus(Integer warningStatus) {
        this.warningStatus = warningStatus;
    }

    public String getWarningInfo() {
        return warningInfo;
    }

    public void setWarningInfo(String warningInfo) {
        this.warningInfo = warningInfo;
    }

    public Integer getExceptionStatus() {
        return exceptionStatus;
    }

    public void setExceptionStatus(Integer exceptionStatus) {
        this.exceptionStatus = exceptionStatus;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public Integer getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(Integer checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckRemark() {
        return checkRemark;
    }

    public void setCheckRemark(String checkRemark) {
        this.checkRemark = checkRemark;
    }

    /**
     * The task id is a String, while the other ids in this class are Long, so it cannot be
     * compared numerically with them.
     */
    public String getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(String checkTaskId) {
        this.checkTaskId = checkTaskId;
    }

    /**
     * Returns the same mutable Date instance that was set, not a copy. A caller that changes it
     * also changes this request.
     */
    public Date getCheckRequestTime() {
        return checkRequestTime;
    }

    /**
     * Stores the caller's Date reference directly, so later changes the caller makes to that Date
     * show up in this request.
     */
    public void setCheckRequestTime(Date checkRequestTime) {
        this.checkRequestTime = checkRequestTime;
    }

    public Date getCheckResponseTime() {
        return checkResponseTime;
    }

    public void setCheckResponseTime(Date checkResponseTime) {
        this.checkResponseTime = checkResponseTime;
    }

    public Long getCheckUserId() {
        return checkUserId;
    }

    public void setCheckUserId(Long checkUserId) {
        this.checkUserId = checkUserId;
    }

    public String getCheckUserName() {
        return checkUserName;
    }

    public void setCheckUserName(String checkUserName) {
        this.checkUserName = checkUserName;
    }

    /**
     * The field is a boxed Integer rather than a boolean, so the bean property is named isHooked
     * and read through getIsHooked. It holds a number, not true or false.
     */
    public Integer getIsHooked() {
        return isHooked;
    }

    public void setIsHooked(Integer isHooked) {
        this.isHooked = isHooked;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Exposes the createUserId field under the bean property name createUser. Reflection-based
     * copying or JSON serialization therefore sees createUser, not createUserId, while the field
     * and its label keep the Id suffix.
     */
    public Long getCreateUser() {
        return createUserId;
    }

    /**
     * Writes createUserId through the createUser property name. Code that sets createUserId by
     * bean property name will find no matching setter.
     */
    public void setCreateUser(Long createUser) {
        this.createUserId = createUser;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getUpdateUserId() {
        return updateUserId;
    }

    public void setUpdateUserId(Long updateUserId) {
        this.updateUserId = updateUserId;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    public Date getTicketCreateTime() {
        return ticketCreateTime;
    }

    public void setTicketCreateTime(Date ticketCreateTime) {
        this.ticketCreateTime = ticketCreateTime;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
}
