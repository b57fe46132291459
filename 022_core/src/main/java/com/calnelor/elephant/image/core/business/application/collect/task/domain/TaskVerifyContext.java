/*
 * Carries the data a task check needs: the tenant, the ticket id and code, free-form ticket and
 * image maps, and the acting user. Instances are built with the generated builder. toBuilder()
 * starts a new builder from an existing context, so a changed copy can be made without altering
 * the original object. Every field is a reference type and may be null, and equals, hashCode and
 * toString all handle null.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * 任务校验-传输对象
 */
@Data
@SuperBuilder(toBuilder = true)
public class TaskVerifyContext implements Serializable {
    /**
     * Two contexts are equal only when all seven fields match; tenantId is checked first.
     */
    private Long tenantId;
    private Long ticketId;
    private String ticketCode;
    /**
     * Map values are typed as Object, so readers must cast whatever the producer stored.
     */
    private Map<String, Object> ticketMap;
    private Map<String, Object> imageMap;
    private Long userId;
    private String userName;

    public Long getTenantId() {
        return tenantId;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public Map<String, Object> getTicketMap() {
        return ticketMap;
    }

    public Map<String, Object> getImageMap() {
        return imageMap;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setTicketMap(Map<String, Object> ticketMap) {
        this.ticketMap = ticketMap;
    }

    public void setImageMap(Map<String, Object> imageMap) {
        this.imageMap = imageMap;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TaskVerifyContext)) return false;
        final TaskVerifyContext other = (TaskVerifyContext) o;
        if (!other.canEqual(this)) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        // Boxed ids are compared with equals rather than ==, so equal Long values held in
        // different instances still match.
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        final Object this$ticketId = this.getTicketId();
        final Object other$ticketId = other.getTicketId();
        if (this$ticketId == null ? other$ticketId != null : !this$ticketId.equals(other$ticketId)) return false;
        final Object this$ticketCode = this.getTicketCode();
        final Object other$ticketCode = other.getTicketCode();
        if (this$ticketCode == null ? other$ticketCode != null : !this$ticketCode.equals(other$ticketCode))
            return false;
        final Object this$ticketMap = this.getTicketMap();
        final Object other$ticketMap = other.getTicketMap();
        // Maps are compared entry by entry, so contexts built from different map instances with
        // the same contents are equal.
        if (this$ticketMap == null ? other$ticketMap != null : !this$ticketMap.equals(other$ticketMap)) return false;
        final Object this$imageMap = this.getImageMap();
        final Object other$imageMap = other.getImageMap();
        if (this$imageMap == null ? other$imageMap != null : !this$imageMap.equals(other$imageMap)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$userName = this.getUserName();
        final Object other$userName = other.getUserName();
        if (this$userName == null ? other$userName != null : !this$userName.equals(other$userName)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TaskVerifyContext;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $tenantId = this.getTenantId();
        // A null field adds 43 at its step. With every field null the first steps give 102, 6061,
        // 357642 and 21100921, and the later multiplications overflow and wrap as int arithmetic
        // does.
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $ticketId = this.getTicketId();
        result = result * PRIME + ($ticketId == null ? 43 : $ticketId.hashCode());
        final Object $ticketCode = this.getTicketCode();
        result = result * PRIME + ($ticketCode == null ? 43 : $ticketCode.hashCode());
        final Object $ticketMap = this.getTicketMap();
        // The map hashes follow their current contents. A map changed after its context is stored
        // in a hash-based collection changes the context's hash, and the collection can no longer
        // find it.
        result = result * PRIME + ($ticketMap == null ? 43 : $ticketMap.hashCode());
        final Object $imageMap = this.getImageMap();
        result = result * PRIME + ($imageMap == null ? 43 : $imageMap.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $userName = this.getUserName();
        result = result * PRIME + ($userName == null ? 43 : $userName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The string includes both maps' full contents and the user name, so its length grows with
        // the maps.
        return "TaskVerifyContext(tenantId=" + this.getTenantId() + ", ticketId=" + this.getTicketId() + ", ticketCode=" + this.getTicketCode() + ", ticketMap=" + this.getTicketMap() + ", imageMap=" + this.getImageMap() + ", userId=" + this.getUserId() + ", userName=" + this.getUserName() + ")";
    }
}
