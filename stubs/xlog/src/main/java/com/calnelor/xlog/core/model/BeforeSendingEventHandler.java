// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.model;

/** Sees each event before it is sent; may change it, and returning false drops it. */
public interface BeforeSendingEventHandler {
    boolean handle(LogEvent event);
}
