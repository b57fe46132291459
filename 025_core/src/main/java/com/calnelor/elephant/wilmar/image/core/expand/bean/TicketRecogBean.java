/*
 * Plain mutable bean with a getter and setter for each field. Unlike BillRecogBean, it starts
 * tenantId and scanUserId at 0L and scanUserName at an empty string, so those getters return
 * non-null values unless null is set explicitly.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import java.util.List;
import java.util.Map;

/**
 * 影像单据明细识别结果保存映射
 * 
 * @FileName TicketRecogBean.java
 */
public class TicketRecogBean {

    private Long imageId;

    private Long tenantId = 0L;

    /**
     * isPublic and isMore have no initial value and stay null until set.
     */
    private Integer isPublic;

    private Integer isMore;

    private String batchNo;

    private Long scanUserId = 0L;

    private String scanUserName = "";

    /**
     * Each list element is an untyped map; the getter returns the stored list itself, so changes
     * made through it affect this bean.
     */
    private List<Map<String, Object>> recogList;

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

    public Integer getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

    public Integer getIsMore() {
        return isMore;
    }

    public void setIsMore(Integer isMore) {
        this.isMore = isMore;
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

    public List<Map<String, Object>> getRecogList() {
        return recogList;
    }

    public void setRecogList(List<Map<String, Object>> recogList) {
        this.recogList = recogList;
    }

}
