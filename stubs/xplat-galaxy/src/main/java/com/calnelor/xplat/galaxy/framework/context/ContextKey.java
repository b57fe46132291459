/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

/** A typed key of the request context; the key's name is its place in getAll(). */
public interface ContextKey<T> {
    String name();
}
