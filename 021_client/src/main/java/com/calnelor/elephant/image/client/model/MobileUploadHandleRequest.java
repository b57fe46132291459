/*
 * Carries a list of image strings and an upload type for a mobile upload step. equals, hashCode
 * and toString are built from those two values, treating null as a value of its own. The setter
 * stores the caller's list reference, so changes the caller makes to that list afterwards show up
 * in this request.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * 移动端上传处理request
 *
 *
 */
@ApiModel(description = "移动端上传处理Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MobileUploadHandleRequest extends BaseRequest {

    /**
     * Null and empty are distinct here: equals treats null as equal only to null, and an empty
     * list as equal only to another empty list.
     */
    private List<String> imageList;
    private String uploadType;


    public List<String> getImageList() {
        return imageList;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MobileUploadHandleRequest)) return false;
        final MobileUploadHandleRequest other = (MobileUploadHandleRequest) o;
        // Consulting the other side's canEqual keeps equality symmetric when a subclass overrides
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$imageList = this.getImageList();
        final Object other$imageList = other.getImageList();
        // List equality depends on order, so the same images in a different
        // order make the requests unequal.
        if (this$imageList == null ? other$imageList != null : !this$imageList.equals(other$imageList)) return false;
        final Object this$uploadType = this.getUploadType();
        final Object other$uploadType = other.getUploadType();
        if (this$uploadType == null ? other$uploadType != null : !this$uploadType.equals(other$uploadType))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MobileUploadHandleRequest;
    }

    @Override
    public int hashCode() {
        // With both fields null: 1*59+43=102, then 102*59+43=6061. List.hashCode depends on
        // element order, which matches the order-sensitive equals.
        final int PRIME = 59;
        int result = 1;
        final Object $imageList = this.getImageList();
        result = result * PRIME + ($imageList == null ? 43 : $imageList.hashCode());
        final Object $uploadType = this.getUploadType();
        result = result * PRIME + ($uploadType == null ? 43 : $uploadType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MobileUploadHandleRequest(imageList=" + this.getImageList() + ", uploadType=" + this.getUploadType() + ")";
    }

}
