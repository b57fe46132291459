/*
 * Stand-in for the com.calnelor.json library (not served): Jackson view of extension fields.
 */
package com.calnelor.json;

public interface ExtensionView {
    interface Extension {
    }
}
