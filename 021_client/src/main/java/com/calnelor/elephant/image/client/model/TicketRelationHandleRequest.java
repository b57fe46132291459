/*
 * Parameters for a job that processes ticket relations, either by an explicit list of invoice
 * image ids or, when a tenant id is given, across that tenant's invoices. Flags choose whether
 * duplicate checking runs first and whether the new relation handling is used, and pageSize bounds
 * each batch, defaulting to 20. Nothing in the class enforces that one of imageIds or tenantId is
 * set. Equals and hashCode cover all six fields.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

public class TicketRelationHandleRequest extends BaseRequest {

    /**
     * imageIds: 需要按发票影像来处理, 传imageIds
     */
    private List<Long> imageIds;

    //false-处理已查重的  true-先查重，再关联
    private boolean compare;

    //传了租户id: 查出该租户下符合条件的所有发票数据，进行处理;
    // 没传租户id，按发票影像来处理, 传imageIds
    private Long tenantId;

    /**
     * Type codes for the job; no default is given, so this stays null unless set.
     */
    private List<String> types;

    //是否使用新的关联关系处理
    private boolean newRelationHandle = true;

    // 每次最多处理多少数据，默认20
    private int pageSize = 20;

    public List<Long> getImageIds() {
        return imageIds;
    }

    public boolean isCompare() {
        return compare;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public List<String> getTypes() {
        return types;
    }

    public boolean isNewRelationHandle() {
        return newRelationHandle;
    }

    /**
     * Nothing here checks the value, so zero or negative sizes reach the consumer unchanged.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setImageIds(List<Long> imageIds) {
        this.imageIds = imageIds;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public void setNewRelationHandle(boolean newRelationHandle) {
        this.newRelationHandle = newRelationHandle;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TicketRelationHandleRequest)) return false;
        final TicketRelationHandleRequest other = (TicketRelationHandleRequest) o;
        if (!other.canEqual((Object) this)) return false;
        // Primitive fields are compared first because they are cheap and need no null handling.
        if (this.isCompare() != other.isCompare()) return false;
        if (this.isNewRelationHandle() != other.isNewRelationHandle()) return false;
        if (this.getPageSize() != other.getPageSize()) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        final Object this$imageIds = this.getImageIds();
        final Object other$imageIds = other.getImageIds();
        if (this$imageIds == null ? other$imageIds != null : !this$imageIds.equals(other$imageIds)) return false;
        final Object this$types = this.getTypes();
        final Object other$types = other.getTypes();
        if (this$types == null ? other$types != null : !this$types.equals(other$types)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TicketRelationHandleRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans fold in as 79 or 97; with the defaults (compare false, newRelationHandle true,
        // pageSize 20) the running value goes 156, 9283, then 547717 before the object fields are
        // added, and later steps may wrap around in int arithmetic.
        result = result * PRIME + (this.isCompare() ? 79 : 97);
        result = result * PRIME + (this.isNewRelationHandle() ? 79 : 97);
        result = result * PRIME + this.getPageSize();
        final Object $tenantId = this.getTenantId();
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $imageIds = this.getImageIds();
        result = result * PRIME + ($imageIds == null ? 43 : $imageIds.hashCode());
        final Object $types = this.getTypes();
        result = result * PRIME + ($types == null ? 43 : $types.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, not in the order equals checks them.
        return "TicketRelationHandleRequest(imageIds=" + this.getImageIds() + ", compare=" + this.isCompare() + ", tenantId=" + this.getTenantId() + ", types=" + this.getTypes() + ", newRelationHandle=" + this.isNewRelationHandle() + ", pageSize=" + this.getPageSize() + ")";
    }
}
