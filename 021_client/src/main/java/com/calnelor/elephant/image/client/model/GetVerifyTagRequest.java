/*
 * Wraps a single ticket id as a request, mapped to the JSON key "TicketId", with a leading capital
 * on both the field and the setter. The constructor sets the id at creation. The setter returns
 * this so calls can be chained, and equals and hashCode depend on the id alone.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

public class GetVerifyTagRequest extends BaseRequest {

    /**
     * Jackson matches property names case-sensitively by default, so input must use this exact
     * capitalized key for the value to reach the field.
     */
    @JsonProperty("TicketId")
    private Long ticketId;

    public Long getTicketId() {
        return ticketId;
    }

    @JsonProperty("TicketId")
    public GetVerifyTagRequest setTicketId(Long ticketId) {
        this.ticketId = ticketId;
        return this;
    }

    public GetVerifyTagRequest(Long ticketId){
        this.ticketId = ticketId;

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof GetVerifyTagRequest)) return false;
        final GetVerifyTagRequest other = (GetVerifyTagRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$ticketId = this.getTicketId();
        final Object other$ticketId = other.getTicketId();
        if (this$ticketId == null ? other$ticketId != null : !this$ticketId.equals(other$ticketId)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof GetVerifyTagRequest;
    }

    @Override
    public int hashCode() {
        // A null id gives 1*59+43=102. An id of 5 gives 59+5=64, since Long.hashCode of a small
        // non-negative value is the value itself.
        final int PRIME = 59;
        int result = 1;
        final Object $ticketId = this.getTicketId();
        result = result * PRIME + ($ticketId == null ? 43 : $ticketId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "GetVerifyTagRequest(ticketId=" + this.getTicketId() + ")";
    }
}
