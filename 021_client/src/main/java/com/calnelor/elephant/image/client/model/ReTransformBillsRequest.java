/*
 * Lists bill codes to transform again, together with a compare flag that no code here reads.
 * equals checks the flag first, and both values feed hashCode in the same order.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

public class ReTransformBillsRequest extends BaseRequest {

    private List<String> billCodes;

    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean compare;

    public List<String> getBillCodes() {
        return billCodes;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setBillCodes(List<String> billCodes) {
        this.billCodes = billCodes;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReTransformBillsRequest)) return false;
        final ReTransformBillsRequest other = (ReTransformBillsRequest) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isCompare() != other.isCompare()) return false;
        final Object this$billCodes = this.getBillCodes();
        final Object other$billCodes = other.getBillCodes();
        // List equality runs element by element in order, so the same codes in another order, or
        // with one duplicated, make the requests unequal.
        if (this$billCodes == null ? other$billCodes != null : !this$billCodes.equals(other$billCodes)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ReTransformBillsRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // With compare false and a null list: 1*59+97=156, then 156*59+43=9247.
        result = result * PRIME + (this.isCompare() ? 79 : 97);
        final Object $billCodes = this.getBillCodes();
        result = result * PRIME + ($billCodes == null ? 43 : $billCodes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ReTransformBillsRequest(billCodes=" + this.getBillCodes() + ", compare=" + this.isCompare() + ")";
    }
}
