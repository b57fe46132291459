/*
 * Request body listing the ticket ids whose submission is to be withdrawn. Equality, hashing and
 * the text form depend on that one list alone.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * With NON_NULL inclusion an unset ticketIds is left out of the JSON rather than written as null.
 */
@ApiModel(description = "单证提交撤销")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitCancelRequest extends BaseRequest {

    /**
     * 单证ID
     */
    private List<Long> ticketIds;

    /**
     * The list has no default, so this may return null until a caller or the deserializer sets it.
     */
    public List<Long> getTicketIds() {
        return ticketIds;
    }

    public void setTicketIds(List<Long> ticketIds) {
        this.ticketIds = ticketIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SubmitCancelRequest)) return false;
        final SubmitCancelRequest other = (SubmitCancelRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$ticketIds = this.getTicketIds();
        final Object other$ticketIds = other.getTicketIds();
        // Two requests that both hold null lists compare equal, and null never equals an empty
        // list.
        if (this$ticketIds == null ? other$ticketIds != null : !this$ticketIds.equals(other$ticketIds)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SubmitCancelRequest;
    }

    @Override
    public int hashCode() {
        // A null list gives 1*59+43 = 102; an empty list gives 1*59+1 = 60.
        final int PRIME = 59;
        int result = 1;
        final Object $ticketIds = this.getTicketIds();
        result = result * PRIME + ($ticketIds == null ? 43 : $ticketIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SubmitCancelRequest(ticketIds=" + this.getTicketIds() + ")";
    }
}
