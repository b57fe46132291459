// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

public enum OrgType {
    COMPANY(1);

    private final int value;

    OrgType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
