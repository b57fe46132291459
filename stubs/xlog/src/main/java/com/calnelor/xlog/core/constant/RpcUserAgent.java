// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.constant;

import java.util.Locale;

/** HTTP clients an RPC event can come from. */
public enum RpcUserAgent {
    OKHTTP4, FEIGN, REST_TEMPLATE;

    /** The name as events carry it, e.g. "OKHTTP4" as "okhttp4". */
    public String toName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
