// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain.view;

public interface RoleView {
    interface RoleInfo extends RoleView {
    }
}
