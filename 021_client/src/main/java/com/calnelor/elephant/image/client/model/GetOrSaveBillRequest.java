/*
 * Carries a bill code, its type code, a created flag and a fastjson JSONObject of extra data as
 * one request built on BaseRequest. Callers fill it through the setters. equals, hashCode and
 * toString all read the four fields through their getters, so two requests holding the same values
 * compare equal and hash alike.
 */
package com.calnelor.elephant.image.client.model;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.io.Serializable;

public class GetOrSaveBillRequest extends BaseRequest implements Serializable{

    /**
     * Primitive, so a request whose flag was never set reads as false rather than null, and equals
     * and hashCode always have a value to use.
     */
    private boolean created;

    private String billCode;

    private String billTypeCode;


    /**
     * Open-ended extra data whose equality and hash come from JSONObject itself. Changing its
     * contents after the request is put in a hash-based collection changes the request's hash, and
     * the entry can then no longer be found.
     */
    private JSONObject ext;

    public boolean isCreated() {
        return created;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getBillTypeCode() {
        return billTypeCode;
    }

    public JSONObject getExt() {
        return ext;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public void setBillTypeCode(String billTypeCode) {
        this.billTypeCode = billTypeCode;
    }

    public void setExt(JSONObject ext) {
        this.ext = ext;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof GetOrSaveBillRequest)) return false;
        final GetOrSaveBillRequest other = (GetOrSaveBillRequest) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality, so
        // a.equals(b) and b.equals(a) give the same answer.
        if (!other.canEqual((Object) this)) return false;
        if (this.isCreated() != other.isCreated()) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        final Object this$billTypeCode = this.getBillTypeCode();
        final Object other$billTypeCode = other.getBillTypeCode();
        if (this$billTypeCode == null ? other$billTypeCode != null : !this$billTypeCode.equals(other$billTypeCode))
            return false;
        final Object this$ext = this.getExt();
        final Object other$ext = other.getExt();
        if (this$ext == null ? other$ext != null : !this$ext.equals(other$ext)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof GetOrSaveBillRequest;
    }

    @Override
    public int hashCode() {
        // Folds each field into a running value with multiplier 59, using 79 for true, 97 for
        // false and 43 for null. With created true and every other field null: 1*59+79=138,
        // 138*59+43=8185, 8185*59+43=482958, 482958*59+43=28494565.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isCreated() ? 79 : 97);
        final Object $billCode = this.getBillCode();
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        final Object $billTypeCode = this.getBillTypeCode();
        result = result * PRIME + ($billTypeCode == null ? 43 : $billTypeCode.hashCode());
        final Object $ext = this.getExt();
        result = result * PRIME + ($ext == null ? 43 : $ext.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "GetOrSaveBillRequest(created=" + this.isCreated() + ", billCode=" + this.getBillCode() + ", billTypeCode=" + this.getBillTypeCode() + ", ext=" + this.getExt() + ")";
    }
}
