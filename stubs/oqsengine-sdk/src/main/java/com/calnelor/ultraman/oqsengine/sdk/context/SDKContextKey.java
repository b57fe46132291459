/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.context;

import com.calnelor.xplat.galaxy.framework.context.ContextKey;

/** Context keys of the SDK: PAGE is the page code a request comes from. */
public enum SDKContextKey implements ContextKey<String> {
    PAGE
}
