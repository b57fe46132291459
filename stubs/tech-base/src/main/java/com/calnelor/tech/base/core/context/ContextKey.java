// Stand-in for the context library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.context;

/**
 * A key of the thread's context whose value has type T.
 */
public interface ContextKey<T> {
    String name();
}
