/*
 * Plain mutable bean with a getter and setter for each field and no initial values, so every field
 * reads null until it is set. Nothing in this class validates the values or links them to one
 * another.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 影像单据识别保存
 * 
 * @FileName BillRecogBean.java
 */
public class BillRecogBean {

    private Long  imageId;

    private Long  tenantId;

    /**
     * batchNo is a String here but a Long in AssociatedTicketRequest, so moving it between the two
     * beans needs a conversion.
     */
    private String  batchNo;

    private Long  scanUserId;

    private String  scanUserName;

    private Integer  isPublic;

    private String billTypeCode;

    /**
     * recogInfo holds a fastjson JSONObject; the getter hands out the stored instance itself, so
     * edits made through it change this bean.
     */
    private JSONObject recogInfo;

    private Integer  billDataStatus;

    public String getBillTypeCode() {
        return billTypeCode;
    }

    public void setBillTypeCode(String billTypeCode) {
        this.billTypeCode = billTypeCode;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getScanUserId() {
        return scanUserId;
    }

    public void setScanUserId(Long scanUserId) {
        this.scanUserId = scanUserId;
    }

    public String getScanUserName() {
        return scanUserName;
    }

    public void setScanUserName(String scanUserName) {
        this.scanUserName = scanUserName;
    }

    public Integer getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

    public JSONObject getRecogInfo() {
        return recogInfo;
    }

    public void setRecogInfo(JSONObject recogInfo) {
        this.recogInfo = recogInfo;
    }

    public Integer getBillDataStatus() {
        return billDataStatus;
    }

    public void setBillDataStatus(Integer billDataStatus) {
        this.billDataStatus = billDataStatus;
    }

}
