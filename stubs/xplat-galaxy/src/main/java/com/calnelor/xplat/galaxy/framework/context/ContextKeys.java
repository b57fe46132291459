/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

public interface ContextKeys {

    enum StringKeys implements ContextKey<String> { TENANTID_KEY, TENANTCODE_KEY, USERNAME, USER_DISPLAYNAME }

    enum LongKeys implements ContextKey<Long> { ID, TENANT_ID }
}
