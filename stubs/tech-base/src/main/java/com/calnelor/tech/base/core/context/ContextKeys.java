// Stand-in for the context library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.context;

/**
 * The context keys the services use, grouped by the type of their value.
 */
public interface ContextKeys {

    enum StringKeys implements ContextKey<String> {
        TENANTID_KEY, TENANTCODE_KEY, USERNAME, USER_DISPLAYNAME
    }

    enum LongKeys implements ContextKey<Long> {
        ID, TENANT_ID
    }
}
