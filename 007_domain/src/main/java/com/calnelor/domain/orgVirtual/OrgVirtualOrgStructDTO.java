/*
 * Pairs a numeric org-struct id with its display name. Both fields start null and change only
 * through the setters, which check neither value.
 */
package com.calnelor.domain.orgVirtual;

/**
 * 业务组织关联的行政组织
 */
public class OrgVirtualOrgStructDTO {
    private Long orgStructId;
    private String orgStructName;

    public Long getOrgStructId() {
        return orgStructId;
    }

    public void setOrgStructId(Long orgStructId) {
        this.orgStructId = orgStructId;
    }

    public String getOrgStructName() {
        return orgStructName;
    }

    public void setOrgStructName(String orgStructName) {
        this.orgStructName = orgStructName;
    }
}
