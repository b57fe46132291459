/*
 * Value object for a tenant: a numeric tenant id plus an optional name, read through
 * Lombok-generated getters.
 */
package com.calnelor.elephant.archives.core.business.foundation.vo;

import com.google.common.base.Preconditions;

import lombok.Getter;

@Getter
public class Tenant {
    private long tenantId;
    private String name;

    public Tenant(long tenantId) {
        // Guava throws IllegalArgumentException for an id of 0 or below, so new Tenant(0) fails.
        Preconditions.checkArgument(tenantId > 0 ,"tenantId must > 0");
        this.tenantId = tenantId;
    }

    public Tenant(long tenantId,String name) {
        this.tenantId = tenantId;
        this.name = name;
    }
}
