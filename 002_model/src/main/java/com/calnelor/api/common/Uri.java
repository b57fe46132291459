package com.calnelor.api.common;

/**
 * Marker of the interfaces that hold an API's request paths.
 */
public interface Uri {
}
