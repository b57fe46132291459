// Stand-in for the tenant core library (com.calnelor.tenant.core), which is not served.
package com.calnelor.tenant.core.exception;

/** A tenant service call answered with an error. */
public class TenantFeignException extends RuntimeException {

    public TenantFeignException(String message) {
        super(message);
    }

    public TenantFeignException(String message, Throwable cause) {
        super(message, cause);
    }
}
