/*
 * Names what to transform again through two independent lists, bill codes and image ids, plus a
 * compare flag. Nothing here requires either list to be set or ties one list to the other. equals
 * checks the flag, then bill codes, then image ids, and hashCode folds them in that same order.
 * Two requests are equal only when all three match.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

public class ReTransformRequest extends BaseRequest {

    private List<String> billCodes;

    /**
     * Compared element by element in order, as billCodes is, so reordering ids changes both
     * equality and hash.
     */
    private List<Long> imageIds;

    private boolean compare;

    public List<String> getBillCodes() {
        return billCodes;
    }

    public List<Long> getImageIds() {
        return imageIds;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setBillCodes(List<String> billCodes) {
        this.billCodes = billCodes;
    }

    public void setImageIds(List<Long> imageIds) {
        this.imageIds = imageIds;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReTransformRequest)) return false;
        final ReTransformRequest other = (ReTransformRequest) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isCompare() != other.isCompare()) return false;
        final Object this$billCodes = this.getBillCodes();
        final Object other$billCodes = other.getBillCodes();
        if (this$billCodes == null ? other$billCodes != null : !this$billCodes.equals(other$billCodes)) return false;
        final Object this$imageIds = this.getImageIds();
        final Object other$imageIds = other.getImageIds();
        if (this$imageIds == null ? other$imageIds != null : !this$imageIds.equals(other$imageIds)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ReTransformRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // With compare true and both lists null: 1*59+79=138, 138*59+43=8185, 8185*59+43=482958.
        result = result * PRIME + (this.isCompare() ? 79 : 97);
        final Object $billCodes = this.getBillCodes();
        result = result * PRIME + ($billCodes == null ? 43 : $billCodes.hashCode());
        final Object $imageIds = this.getImageIds();
        result = result * PRIME + ($imageIds == null ? 43 : $imageIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ReTransformRequest(billCodes=" + this.getBillCodes() + ", imageIds=" + this.getImageIds() + ", compare=" + this.isCompare() + ")";
    }
}
