/*
 * Identifies hooked tickets to restore for one tenant, with bill codes and image ids each held as
 * a single String rather than a list. Nothing here splits those strings. They are compared, hashed
 * and printed as whole strings.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

public class RestoreHookTicketRequest extends BaseRequest {

    /**
     * A boxed Long, so a missing tenant is null rather than 0, and equals treats two null tenants
     * as equal.
     */
    private Long tenantId;

    /**
     * Plain String equality applies, so two strings naming the same codes in a different order or
     * with different spacing count as different requests.
     */
    private String billCodes;

    private String imageIds;

    public Long getTenantId() {
        return tenantId;
    }

    public String getBillCodes() {
        return billCodes;
    }

    public String getImageIds() {
        return imageIds;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setBillCodes(String billCodes) {
        this.billCodes = billCodes;
    }

    public void setImageIds(String imageIds) {
        this.imageIds = imageIds;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RestoreHookTicketRequest)) return false;
        final RestoreHookTicketRequest other = (RestoreHookTicketRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        final Object this$billCodes = this.getBillCodes();
        final Object other$billCodes = other.getBillCodes();
        if (this$billCodes == null ? other$billCodes != null : !this$billCodes.equals(other$billCodes)) return false;
        final Object this$imageIds = this.getImageIds();
        final Object other$imageIds = other.getImageIds();
        if (this$imageIds == null ? other$imageIds != null : !this$imageIds.equals(other$imageIds)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RestoreHookTicketRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // With all three fields null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
        int result = 1;
        final Object $tenantId = this.getTenantId();
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $billCodes = this.getBillCodes();
        result = result * PRIME + ($billCodes == null ? 43 : $billCodes.hashCode());
        final Object $imageIds = this.getImageIds();
        result = result * PRIME + ($imageIds == null ? 43 : $imageIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw strings as given, so separators and spacing stay visible in logs.
        return "RestoreHookTicketRequest(tenantId=" + this.getTenantId() + ", billCodes=" + this.getBillCodes() + ", imageIds=" + this.getImageIds() + ")";
    }
}
