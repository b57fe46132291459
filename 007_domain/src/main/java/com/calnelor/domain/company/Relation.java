/*
 * Extends a tenant record with the set of tenants related to it, each carrying its own orgs,
 * giving a one-level tree from a tenant to its related tenants.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.org.OrgDto;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * 租户及其关联租户
 */
public class Relation<O extends OrgDto<O>> extends RelatedTenant<O> {

    /**
     * Because RelatedTenant equality is by tenantId, this set keeps at most one entry per id.
     */
    @JsonView(View.class)
    @ApiModelProperty("所在组织集合")
    protected Set<RelatedTenant<O>> relatedTenants;

    @JsonView(View.class)
    public void setRelatedTenants(Set<RelatedTenant<O>> relatedTenants) {
        this.relatedTenants = relatedTenants;
    }

    public Set<RelatedTenant<O>> getRelatedTenants() {
        return relatedTenants;
    }
}
