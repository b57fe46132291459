/*
 * Request body that marks one ticket as a special invoice or not, carrying the ticket id and a
 * flag string. Equality, hashing and the text form are built from these two fields only, through
 * the getters, and ignore any state inherited from BaseRequest.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

public class SaveSpecialInvoiceRequest extends BaseRequest {

    //单证id
    private Long ticketId;

    //是否特殊发票
    private String specialInvoiceFlag;

    public Long getTicketId() {
        return ticketId;
    }

    public String getSpecialInvoiceFlag() {
        return specialInvoiceFlag;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public void setSpecialInvoiceFlag(String specialInvoiceFlag) {
        this.specialInvoiceFlag = specialInvoiceFlag;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // The instanceof check rejects null and unrelated types before the cast below can throw.
        if (!(o instanceof SaveSpecialInvoiceRequest)) return false;
        final SaveSpecialInvoiceRequest other = (SaveSpecialInvoiceRequest) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality in
        // both directions, which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$ticketId = this.getTicketId();
        final Object other$ticketId = other.getTicketId();
        if (this$ticketId == null ? other$ticketId != null : !this$ticketId.equals(other$ticketId)) return false;
        final Object this$specialInvoiceFlag = this.getSpecialInvoiceFlag();
        final Object other$specialInvoiceFlag = other.getSpecialInvoiceFlag();
        if (this$specialInvoiceFlag == null ? other$specialInvoiceFlag != null : !this$specialInvoiceFlag.equals(other$specialInvoiceFlag))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SaveSpecialInvoiceRequest;
    }

    @Override
    public int hashCode() {
        // Each field folds into the result as result*59 plus its hash, with 43 standing in for
        // null; with both fields null the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $ticketId = this.getTicketId();
        result = result * PRIME + ($ticketId == null ? 43 : $ticketId.hashCode());
        final Object $specialInvoiceFlag = this.getSpecialInvoiceFlag();
        result = result * PRIME + ($specialInvoiceFlag == null ? 43 : $specialInvoiceFlag.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Both values are printed as they are, so unset fields show as "null".
        return "SaveSpecialInvoiceRequest(ticketId=" + this.getTicketId() + ", specialInvoiceFlag=" + this.getSpecialInvoiceFlag() + ")";
    }


}
