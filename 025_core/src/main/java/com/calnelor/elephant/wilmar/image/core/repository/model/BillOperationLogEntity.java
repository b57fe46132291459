/*
 * Holds one operation-log record for a bill as a mutable bean: the bill code, a bill business-type
 * code, an Integer operation type, the operator's id and name, a time, a remark and an Integer
 * push-system value. Each field has a getter and setter that store the value as given. Unlike
 * BaseBillEntity, it has no @TableInfo annotation.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

import java.util.Date;

public class BillOperationLogEntity extends BaseEntity {
    @Description("业务单号")
    private String billCode;

    @Description("单据业务类型")
    private String billEntityCode;

    /**
     * The operation type and push-system value are plain Integers with no range enforced here.
     */
    @Description("操作类型")
    private Integer operationType;

    @Description("操作人ID")
    private Long operationUserId;

    @Description("操作人姓名")
    private String operationUserName;

    @Description("退回时间")
    private Date operationTime;

    @Description("备注")
    private String remark;

    @Description("推送外部系统")
    private Integer pushSystem;

    public String getBillCode() {
        return billCode;
    }

    /**
     * No trim happens here, unlike BaseBillEntity.setBillCode. A padded code such as " BX-01"
     * would not equal the trimmed "BX-01" stored on the bill.
     */
    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getBillEntityCode() {
        return billEntityCode;
    }

    public void setBillEntityCode(String billEntityCode) {
        this.billEntityCode = billEntityCode;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    public Long getOperationUserId() {
        return operationUserId;
    }

    public void setOperationUserId(Long operationUserId) {
        this.operationUserId = operationUserId;
    }

    public String getOperationUserName() {
        return operationUserName;
    }

    public void setOperationUserName(String operationUserName) {
        this.operationUserName = operationUserName;
    }

    public Date getOperationTime() {
        return operationTime;
    }

    /**
     * The time is stored as given and is not stamped automatically.
     */
    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getPushSystem() {
        return pushSystem;
    }

    public void setPushSystem(Integer pushSystem) {
        this.pushSystem = pushSystem;
    }
}
