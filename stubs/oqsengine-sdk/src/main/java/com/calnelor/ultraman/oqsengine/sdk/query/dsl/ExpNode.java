/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

public interface ExpNode {
}
