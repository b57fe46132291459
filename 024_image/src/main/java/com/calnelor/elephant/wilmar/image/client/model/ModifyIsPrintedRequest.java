/*
 * Request holding a bill code and an isPrinted flag, both null until set. Jackson binds the same
 * two JSON names on the fields and on the setters. The accessors, equals, hashCode and toString
 * are written out in the class instead of being generated.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

public class ModifyIsPrintedRequest extends BaseRequest {
    @JsonProperty("billCode")
    private String billCode = null;

    /**
     * isPrinted is carried as an Integer flag; no value check is done here.
     */
    @JsonProperty("isPrinted")
    private Integer isPrinted = null;

    public String getBillCode() {
        return billCode;
    }

    public Integer getIsPrinted() {
        return isPrinted;
    }

    @JsonProperty("billCode")
    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    @JsonProperty("isPrinted")
    public void setIsPrinted(Integer isPrinted) {
        this.isPrinted = isPrinted;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ModifyIsPrintedRequest)) return false;
        final ModifyIsPrintedRequest other = (ModifyIsPrintedRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        final Object this$isPrinted = this.getIsPrinted();
        final Object other$isPrinted = other.getIsPrinted();
        if (this$isPrinted == null ? other$isPrinted != null : !this$isPrinted.equals(other$isPrinted)) return false;
        return true;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it to demand its own
     * type blocks equality in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ModifyIsPrintedRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $billCode = this.getBillCode();
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        final Object $isPrinted = this.getIsPrinted();
        result = result * PRIME + ($isPrinted == null ? 43 : $isPrinted.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ModifyIsPrintedRequest(billCode=" + this.getBillCode() + ", isPrinted=" + this.getIsPrinted() + ")";
    }
}
