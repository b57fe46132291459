// Stand-in for the platform JSON view library (com.calnelor.json), which is not served.
package com.calnelor.json;

/** Jackson views: fields marked with Extension are written only when that view is active. */
public interface ExtensionView {

    interface Extension {
    }
}
