// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.constant;

import java.util.Locale;

/** Kinds of log events. */
public enum EventType {
    RPC, HTTP;

    /** The name as events carry it, e.g. "RPC" as "rpc". */
    public String toName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
