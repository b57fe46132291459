/*
 * Holds a tenant's id, name and code, plus the set of organizations it belongs to, typed by an
 * OrgDto subtype. Identity rests on tenantId alone, so any Set of these keeps one entry per tenant
 * id.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.org.OrgDto;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Set;

/**
 * 关联租户信息
 */
public class RelatedTenant<O extends OrgDto<O>> {
    /**
     * Each field and setter is tagged with View, so Jackson includes it when serializing or
     * deserializing with that JSON view active.
     */
    @JsonView(View.class)
    @ApiModelProperty("租户id")
    protected Long tenantId;

    @JsonView(View.class)
    @ApiModelProperty("租户名称")
    protected String tenantName;

    @JsonView(View.class)
    @ApiModelProperty("租户代码")
    protected String tenantCode;

    @JsonView(View.class)
    @ApiModelProperty("所在组织集合")
    protected Set<O> orgs;

    /**
     * The cast ignores the type argument, and only getTenantId is read. Any RelatedTenant,
     * including a Relation, equals another with the same tenantId, and two with null ids are also
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RelatedTenant)) return false;
        RelatedTenant<O> that = (RelatedTenant<O>) o;
        return Objects.equals(getTenantId(), that.getTenantId());
    }

    /**
     * Hashes tenantId only, matching equals; changing the id after the object is added to a
     * HashSet strands the entry in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTenantId());
    }

    @JsonView(View.class)
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonView(View.class)
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @JsonView(View.class)
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    @JsonView(View.class)
    public void setOrgs(Set<O> orgs) {
        this.orgs = orgs;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Set<O> getOrgs() {
        return orgs;
    }
}
