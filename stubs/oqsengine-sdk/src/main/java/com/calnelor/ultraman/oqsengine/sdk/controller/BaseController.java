/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.controller;

/** Marks the entity endpoints built on the SDK. */
public interface BaseController {
}
