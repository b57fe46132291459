package com.calnelor.domain.validation;

/**
 * Bean-validation groups of the tenant-service requests.
 */
public interface ValidationGroup {
    /**
     * Empty markers: a constraint runs only for the groups it names.
     */
    interface OnCreate {
    }

    interface OnUpdate {
    }

    interface OnCurrentTenantCreate {
    }
}
