/*
 * Request body that sets one receipt status on a batch of bills named by code. The status is a
 * string code documented as "1" to "4", not checked here, and the bill list starts as an empty
 * ArrayList. Equality, hashing and the text form use both fields.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Without a JsonInclude setting, Jackson's default writes null fields out as null.
 */
@ApiModel(description = "更新单据收单状态")
public class UpdateReceiveStatusRequest extends BaseRequest {
    /**
     * 单据代码
     */
    private List<String> billCodes = new ArrayList<String>();

    /**
     * 收单状态：1-待收票，2-收票中，3-已收齐待提交，4-已提交稽核
     */
    @ApiModelProperty("收单状态：1-待收票，2-收票中，3-已收齐待提交，4-已提交稽核")
    private String receiveStatus;

    /**
     * The returned list is the stored one, so adding codes through it changes this request
     * directly.
     */
    public List<String> getBillCodes() {
        return billCodes;
    }

    public String getReceiveStatus() {
        return receiveStatus;
    }

    /**
     * Passing null replaces the empty default, after which equals and hashCode treat the list as
     * null.
     */
    public void setBillCodes(List<String> billCodes) {
        this.billCodes = billCodes;
    }

    /**
     * The value is stored as given, so any string outside "1" to "4" reaches the receiver.
     */
    public void setReceiveStatus(String receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof UpdateReceiveStatusRequest)) return false;
        final UpdateReceiveStatusRequest other = (UpdateReceiveStatusRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$billCodes = this.getBillCodes();
        final Object other$billCodes = other.getBillCodes();
        // Bill codes compare in order, so the same codes in another order give unequal requests.
        if (this$billCodes == null ? other$billCodes != null : !this$billCodes.equals(other$billCodes)) return false;
        final Object this$receiveStatus = this.getReceiveStatus();
        final Object other$receiveStatus = other.getReceiveStatus();
        if (this$receiveStatus == null ? other$receiveStatus != null : !this$receiveStatus.equals(other$receiveStatus))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof UpdateReceiveStatusRequest;
    }

    @Override
    public int hashCode() {
        // With an empty list and null status the hash is (1*59+1)*59+43 = 3583.
        final int PRIME = 59;
        int result = 1;
        final Object $billCodes = this.getBillCodes();
        result = result * PRIME + ($billCodes == null ? 43 : $billCodes.hashCode());
        final Object $receiveStatus = this.getReceiveStatus();
        result = result * PRIME + ($receiveStatus == null ? 43 : $receiveStatus.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "UpdateReceiveStatusRequest(billCodes=" + this.getBillCodes() + ", receiveStatus=" + this.getReceiveStatus() + ")";
    }
}
