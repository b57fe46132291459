/*
 * Names one bill to be pushed again by its bill code. The code is the only state, so equals,
 * hashCode and toString depend on it alone.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

public class RePushBillRequest extends BaseRequest {

    private String billCode;

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RePushBillRequest)) return false;
        final RePushBillRequest other = (RePushBillRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        // Null codes are equal only to each other; otherwise String.equals decides, so case and
        // surrounding spaces matter.
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RePushBillRequest;
    }

    @Override
    public int hashCode() {
        // A null code hashes to 1*59+43=102. Otherwise the result is 59 plus the String hash.
        final int PRIME = 59;
        int result = 1;
        final Object $billCode = this.getBillCode();
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RePushBillRequest(billCode=" + this.getBillCode() + ")";
    }
}
