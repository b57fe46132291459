/*
 * Request listing image ids to return, together with their bill code, an integer return reason and
 * a remark. Jackson binds the four JSON names on both the fields and the setters. equals, hashCode
 * and toString are written out in the class and cover all four fields in declaration order.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "退回影像Request")
public class ReturnImageRequest extends BaseRequest {
    /**
     * Starts as an empty ArrayList, so a new request, or JSON without this key, gives an empty
     * list rather than null; setImageIds can still store null.
     */
    @JsonProperty("imageIds")
    private List<Long> imageIds = new ArrayList<Long>();

    @JsonProperty("billCode")
    private String billCode = null;

    @JsonProperty("returnReason")
    private Integer returnReason = null;

    @JsonProperty("returnRemark")
    private String returnRemark = null;

    public List<Long> getImageIds() {
        return imageIds;
    }

    public String getBillCode() {
        return billCode;
    }

    public Integer getReturnReason() {
        return returnReason;
    }

    public String getReturnRemark() {
        return returnRemark;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this request.
     */
    @JsonProperty("imageIds")
    public void setImageIds(List<Long> imageIds) {
        this.imageIds = imageIds;
    }

    @JsonProperty("billCode")
    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    @JsonProperty("returnReason")
    public void setReturnReason(Integer returnReason) {
        this.returnReason = returnReason;
    }

    @JsonProperty("returnRemark")
    public void setReturnRemark(String returnRemark) {
        this.returnRemark = returnRemark;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ReturnImageRequest)) return false;
        final ReturnImageRequest other = (ReturnImageRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$imageIds = this.getImageIds();
        final Object other$imageIds = other.getImageIds();
        if (this$imageIds == null ? other$imageIds != null : !this$imageIds.equals(other$imageIds)) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        final Object this$returnReason = this.getReturnReason();
        final Object other$returnReason = other.getReturnReason();
        if (this$returnReason == null ? other$returnReason != null : !this$returnReason.equals(other$returnReason))
            return false;
        final Object this$returnRemark = this.getReturnRemark();
        final Object other$returnRemark = other.getReturnRemark();
        if (this$returnRemark == null ? other$returnRemark != null : !this$returnRemark.equals(other$returnRemark))
            return false;
        return true;
    }

    /**
     * Runs on the other object inside equals, so a subclass that narrows it refuses equality with
     * this class from either side.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReturnImageRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $imageIds = this.getImageIds();
        result = result * PRIME + ($imageIds == null ? 43 : $imageIds.hashCode());
        final Object $billCode = this.getBillCode();
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        final Object $returnReason = this.getReturnReason();
        result = result * PRIME + ($returnReason == null ? 43 : $returnReason.hashCode());
        final Object $returnRemark = this.getReturnRemark();
        result = result * PRIME + ($returnRemark == null ? 43 : $returnRemark.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ReturnImageRequest(imageIds=" + this.getImageIds() + ", billCode=" + this.getBillCode() + ", returnReason=" + this.getReturnReason() + ", returnRemark=" + this.getReturnRemark() + ")";
    }
}
